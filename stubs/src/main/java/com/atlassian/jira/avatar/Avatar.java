/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.avatar;

public interface Avatar {
    Long getId();

    enum Size {
        SMALL, MEDIUM, LARGE
    }
}
