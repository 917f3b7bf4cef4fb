/*
 * Confluence web condition that shows the element it guards unless the plugin runs online and
 * SecretKeyManager reports a valid online license, so offline mode always shows the element.
 */
package com.prilano.plugin.DueDateReminder.view.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.prilano.plugin.DueDateReminder.license.SecretKeyManager;
import com.prilano.plugin.DueDateReminder.utils.license.PluginInfo;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LicenseInfoCondition extends BaseConfluenceCondition {

    private final SecretKeyManager secretKeyManager;

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        // 离线或在线
        if (PluginInfo.isOffline()) {
            return true;
        } else {
            // 检测是否有合法的在线
            if (secretKeyManager.isOnLineValidLicense()) {
                // 合法就返回false
                return false;
            }
        }
        // Reached only when online and the online license check fails, so a missing or invalid
        // online license also shows the element.
        return true;
    }
}
