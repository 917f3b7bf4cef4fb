/* Stand-in wiki host (not the real wiki server): users of the host's user store that are deactivated, and
   user lookup by name. */
package standin.confluence.users;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.confluence.user.persistence.dao.ConfluenceUserDao;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;
import standin.confluence.core.CoreConfluenceUser;

@Component
public class StandinDisabledUserManager implements DisabledUserManager, ConfluenceUserDao {
    private final UserStore users;

    public StandinDisabledUserManager(UserStore users) {
        this.users = users;
    }

    @Override
    public boolean isDisabled(String username) {
        StandinUser user = users.get(username);
        return user != null && !user.isActive();
    }

    @Override
    public ConfluenceUser findByUsername(String username) {
        return CoreConfluenceUser.of(users.get(username));
    }
}
