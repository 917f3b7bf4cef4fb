/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
