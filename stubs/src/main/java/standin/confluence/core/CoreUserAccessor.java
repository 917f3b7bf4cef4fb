/* Stand-in wiki host (not the real wiki server): users. */
package standin.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import org.springframework.stereotype.Component;
import standin.common.UserStore;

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
}
