/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
