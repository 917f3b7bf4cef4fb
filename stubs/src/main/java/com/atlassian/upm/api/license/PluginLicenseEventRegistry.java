/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.upm.api.license;

/** Delivers the plug-in's own licence events to registered listeners. */
public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
