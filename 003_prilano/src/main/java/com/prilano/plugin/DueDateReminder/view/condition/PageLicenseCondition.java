/*
 * Confluence web condition that shows the element it guards exactly when the injected
 * SecretKeyManager reports a valid license, with no separate offline branch.
 */
package com.prilano.plugin.DueDateReminder.view.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.prilano.plugin.DueDateReminder.license.SecretKeyManager;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PageLicenseCondition extends BaseConfluenceCondition {

    private final SecretKeyManager secretKeyManager;

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        return secretKeyManager.isValidLicense();
    }
}
