/* Stand-in tracker host (not the real product): the tracker's groups, over the host's user store. */
package standin.jira.user;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

@Component
public class JiraGroupManager implements GroupManager {
    private final UserStore userStore;

    public JiraGroupManager(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public boolean groupExists(String groupName) {
        return userStore.groups().contains(groupName);
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return userStore.membersOf(groupName).stream().map(JiraUser::new).collect(Collectors.toList());
    }

    @Override
    public Collection<Group> getGroupsForUser(ApplicationUser user) {
        StandinUser u = user == null ? null : userStore.get(user.getKey());
        if (u == null) {
            return Collections.emptyList();
        }
        return u.getGroups().stream().map(JiraGroup::new).collect(Collectors.toList());
    }

    @Override
    public Group getGroup(String groupName) {
        return groupExists(groupName) ? new JiraGroup(groupName) : null;
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, Group group) {
        StandinUser u = user == null || group == null ? null : userStore.get(user.getKey());
        return u != null && u.getGroups().contains(group.getName());
    }

    /** A group of the host's user store. */
    public static class JiraGroup implements Group {
        private final String name;

        public JiraGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // Names compare with case here, where the tracker matches group names without regard
            // to case.
            return o instanceof Group && Objects.equals(name, ((Group) o).getName());
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
