/*
 * Action for the license info page: each GET requires the licenseInfo web resource, keyed with the
 * dotless plug-in version, and returns SUCCESS.
 */
package com.prilano.plugin.DueDateReminder.view;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LicenseView extends ConfluenceActionSupport {
    /**
     * Supplied through the Lombok all-arguments constructor, so this action needs the service at
     * construction.
     */
    private final PageBuilderService pageBuilderService;

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String execute() {
        pageBuilderService.assembler().resources().requireWebResource("com.prilano.plugin.DueDateReminder:entrypoint-licenseInfo" + PomParse.parsePluginVersionNum());
        return SUCCESS;
    }
}
