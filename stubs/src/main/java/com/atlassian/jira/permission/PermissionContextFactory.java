/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;

public interface PermissionContextFactory {
    PermissionContext getPermissionContext(Project project);
}
