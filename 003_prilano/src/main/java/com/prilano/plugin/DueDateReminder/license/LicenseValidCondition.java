/*
 * Shows the plugin's web items only while LicenseService reports a valid online or offline
 * license. The check runs again on every render.
 */
package com.prilano.plugin.DueDateReminder.license;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

public class LicenseValidCondition extends BaseConfluenceCondition {

    private final LicenseService licenseService;

    public LicenseValidCondition(final LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    protected boolean shouldDisplay(final WebInterfaceContext webInterfaceContext) {
        return licenseService.hasValidLicense();
    }
}
