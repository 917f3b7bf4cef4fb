/* Stand-in wiki host (not the real wiki server): permissions from group membership. */
package standin.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;

@Component
public class CorePermissionManager implements PermissionManager {
    protected final UserStore users;

    public CorePermissionManager(UserStore users) {
        this.users = users;
    }

    /** Members of {@code confluence-administrators} are administrators. */
    @Override
    public boolean isConfluenceAdministrator(User user) {
        StandinUser u = user == null ? null : users.get(user.getName());
        return u != null && u.getGroups().contains("confluence-administrators");
    }

    /** The wiki administrators are the system administrators too. */
    @Override
    public boolean isSystemAdministrator(User user) {
        return isConfluenceAdministrator(user);
    }
}
