/*
 * A Jira web action that accepts only GET requests. On execution it asks the page builder to
 * include the team configuration front-end bundle, then lets the default action handling produce
 * the view result.
 */
package com.prilano.plugin.teamBase.view;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.prilano.plugin.teamBase.util.PluginInfo;

@SupportedMethods(RequestMethod.GET)
public class TeamConfigurationView extends JiraWebActionSupport {

    @Override
    public String execute() throws Exception {
        // The resource key ends with the plugin version string, so it has to match the key
        // registered under that version.
        ComponentAccessor.getComponent(PageBuilderService.class)
                .assembler()
                .resources()
                .requireWebResource("com.prilano.plugin.teamBase:entrypoint-teamConfiguration"+ PluginInfo.versionStr);

        // The result string from the default handling decides which view is rendered.
        return super.execute();
    }


}
