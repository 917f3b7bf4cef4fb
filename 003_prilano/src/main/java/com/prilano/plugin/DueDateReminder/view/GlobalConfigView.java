/*
 * Action for the global configuration page: each GET requires the globalConfig web resource, keyed
 * with the dotless plug-in version from PomParse, and then renders through the default action
 * result.
 */
package com.prilano.plugin.DueDateReminder.view;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class GlobalConfigView extends ConfluenceActionSupport {
    /**
     * Injected through the Lombok setter, since the class only has a no-argument constructor.
     */
    @Setter
    @Getter
    private PageBuilderService pageBuilderService;

    @Override
    @PermittedMethods(HttpMethod.GET)
    public String execute() throws Exception {
        // The version suffix changes the resource key with every release, e.g. 1.2.3 gives
        // entrypoint-globalConfig123.
        pageBuilderService.assembler().resources().requireWebResource(
                "com.prilano.plugin.DueDateReminder:entrypoint-globalConfig"+PomParse.parsePluginVersionNum()
        );

        return super.execute();
    }
}
