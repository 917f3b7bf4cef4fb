/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GlobalPermissionManager {
    boolean hasPermission(GlobalPermissionKey globalPermissionKey, ApplicationUser user);

    Collection<GlobalPermissionType> getAllGlobalPermissions();

    Collection<Group> getGroupsWithPermission(GlobalPermissionKey globalPermissionKey);

    boolean addPermission(GlobalPermissionType globalPermissionType, String group);
}
