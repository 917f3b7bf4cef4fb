/* Stand-in wiki host (not the real wiki server): users. */
package standin.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.security.password.Credential;
import com.opensymphony.module.propertyset.PropertySet;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;
import standin.confluence.users.StandinUserPreferences;
import standin.host.HostContext;

import java.util.List;
import java.util.stream.Collectors;

@Component
public class CoreUserAccessor implements UserAccessor {
    protected final UserStore users;

    public CoreUserAccessor(UserStore users) {
        this.users = users;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return CoreConfluenceUser.of(users.get(name));
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        // Keys and names share one case-insensitive lookup, so a user name given as a key finds
        // the user too; in the wiki a key can differ from the name.
        return key == null ? null : CoreConfluenceUser.of(users.get(key.getStringValue()));
    }

    /** Every active user may use the wiki. */
    @Override
    public List<String> getUserNamesWithConfluenceAccess() {
        return users.all().stream().filter(StandinUser::isActive).map(StandinUser::getName).collect(Collectors.toList());
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return users.membersOf(group.getName()).stream().map(StandinUser::getName).collect(Collectors.toList());
    }

    @Override
    public List<Group> getGroupsAsList() {
        return users.groups().stream().map(g -> (Group) () -> g).collect(Collectors.toList());
    }

    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(user == null ? null : getPropertySet(getUserByName(user.getName())));
    }

    /** The user's preferences (kept by {@link StandinUserPreferences}). */
    @Override
    public PropertySet getPropertySet(ConfluenceUser user) {
        return user == null ? null : HostContext.getBean(StandinUserPreferences.class).getPropertySet(user.getKey().getStringValue());
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        // Every user gets the same default picture, whereas the wiki returns a user's own uploaded
        // picture when there is one.
        return new ProfilePictureInfo("/images/icons/profilepics/default.svg");
    }

    @Override
    public int countLicenseConsumingUsers() {
        return getUserNamesWithConfluenceAccess().size();
    }

    @Override
    public ConfluenceUser createUser(User user, Credential credential) throws EntityException {
        if (users.get(user.getName()) != null) {
            throw new EntityException("user exists: " + user.getName());
        }
        StandinUser created = users.add(user.getName(), user.getFullName(), user.getEmail(), credential.getCredential());
        users.addToGroup(created, "confluence-users");
        return CoreConfluenceUser.of(created);
    }
}
