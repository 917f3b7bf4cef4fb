/* Stand-in wiki host (not the real wiki server): groups of the host's user store. */
package standin.confluence.core;

import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;

@Component
public class CoreGroupManager implements GroupManager {
    protected final UserStore users;

    public CoreGroupManager(UserStore users) {
        this.users = users;
    }

    @Override
    public Group getGroup(String groupName) {
        if (!users.groups().contains(groupName)) {
            return null;
        }
        return () -> groupName;
    }

    @Override
    public void addMembership(Group group, User user) {
        StandinUser u = users.get(user.getName());
        if (u != null) {
            users.addToGroup(u, group.getName());
        }
    }
}
