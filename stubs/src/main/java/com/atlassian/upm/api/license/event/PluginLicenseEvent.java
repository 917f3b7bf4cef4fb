/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.upm.api.license.event;

import com.atlassian.upm.api.license.entity.PluginLicense;

/** A change of a plug-in's licence. */
public abstract class PluginLicenseEvent {
    private final String pluginKey;
    private final PluginLicense license;

    protected PluginLicenseEvent(String pluginKey, PluginLicense license) {
        this.pluginKey = pluginKey;
        this.license = license;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public PluginLicense getLicense() {
        return license;
    }
}
