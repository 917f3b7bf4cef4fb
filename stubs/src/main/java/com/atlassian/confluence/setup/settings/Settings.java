/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.setup.settings;

/** The wiki's global settings. */
public class Settings {
    private String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
