/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.user.util;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;

import java.util.Collection;

public interface UserManager {
    ApplicationUser getUserByName(String userName);

    ApplicationUser getUserByKey(String userKey);

    Collection<ApplicationUser> getUsers();

    boolean isUserExisting(ApplicationUser user);

    ApplicationUser createUser(UserDetails userData) throws CreateException;
}
