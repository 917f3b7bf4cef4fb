/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.permission;

public interface GlobalPermissionType {
    String getKey();

    GlobalPermissionKey getGlobalPermissionKey();
}
