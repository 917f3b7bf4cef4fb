/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.web;

public class Icon {
    private final String path;

    public Icon(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
