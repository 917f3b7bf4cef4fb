/* Stand-in tracker host (not the real product): the tracker's user manager, over the host's user store. */
package standin.jira.user;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserManager;
import org.springframework.stereotype.Component;
import standin.common.UserStore;

import java.util.Collection;
import java.util.stream.Collectors;

@Component
public class JiraUserManager implements UserManager {
    private final UserStore userStore;

    public JiraUserManager(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return JiraUser.of(userStore.get(userName));
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return JiraUser.of(userStore.get(userKey));
    }

    @Override
    public Collection<ApplicationUser> getUsers() {
        return userStore.all().stream().map(JiraUser::new).collect(Collectors.toList());
    }

    @Override
    public boolean isUserExisting(ApplicationUser user) {
        return user != null && userStore.get(user.getKey()) != null;
    }

    /** Creates a user with a random password (nobody can log in as it), as the tracker does without one. */
    @Override
    public ApplicationUser createUser(UserDetails userData) throws CreateException {
        if (userStore.get(userData.getUsername()) != null) {
            throw new CreateException("A user with the name '" + userData.getUsername() + "' already exists.");
        }
        return new JiraUser(userStore.add(userData.getUsername(), userData.getDisplayName(), null, java.util.UUID.randomUUID().toString()));
    }
}
