/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface PermissionSchemeManager {
    Collection<ApplicationUser> getUsers(ProjectPermissionKey permissionKey, PermissionContext ctx);
}
