/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    boolean groupExists(String groupName);

    Collection<ApplicationUser> getUsersInGroup(String groupName);

    Collection<Group> getGroupsForUser(ApplicationUser user);

    Group getGroup(String groupName);

    boolean isUserInGroup(ApplicationUser user, Group group);
}
