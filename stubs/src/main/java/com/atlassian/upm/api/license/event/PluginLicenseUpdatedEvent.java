/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.upm.api.license.event;

import com.atlassian.upm.api.license.entity.PluginLicense;

public class PluginLicenseUpdatedEvent extends PluginLicenseEvent {
    public PluginLicenseUpdatedEvent(String pluginKey, PluginLicense license) {
        super(pluginKey, license);
    }
}
