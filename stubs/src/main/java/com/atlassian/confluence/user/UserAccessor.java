/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.security.password.Credential;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getUserByKey(UserKey key);

    List<String> getUserNamesWithConfluenceAccess();

    List<String> getMemberNamesAsList(Group group);

    List<Group> getGroupsAsList();

    ConfluenceUserPreferences getConfluenceUserPreferences(User user);

    PropertySet getPropertySet(ConfluenceUser user);

    ProfilePictureInfo getUserProfilePicture(User user);

    int countLicenseConsumingUsers();

    ConfluenceUser createUser(User user, Credential credential) throws EntityException;
}
