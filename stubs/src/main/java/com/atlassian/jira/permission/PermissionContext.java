/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.permission;

/** The project (and issue) a permission is asked for. */
public interface PermissionContext {
}
