/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

/** A wiki space. */
public class Space {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
