/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/** The descriptor's plugin-info: version and parameters. */
public class PluginInformation {
    private String version;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }
}
