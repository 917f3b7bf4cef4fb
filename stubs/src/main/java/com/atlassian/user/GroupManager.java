/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.user;

public interface GroupManager {
    Group getGroup(String groupName) throws EntityException;

    void addMembership(Group group, User user) throws EntityException;
}
