/* Stand-in host (not the real tracker server): the user and group picker searches over the host's users and groups. */
package standin.jira.perm;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** A query matches the start of a user's name, e-mail or a word of the display name, or a group's name, ignoring case. */
@Component
public class StandinPickerSearch implements UserSearchService, GroupPickerSearchService {
    private final UserStore userStore;
    private final UserManager userManager;
    private final GroupManager groupManager;

    public StandinPickerSearch(UserStore userStore, @Lazy UserManager userManager, @Lazy GroupManager groupManager) {
        this.userStore = userStore;
        this.userManager = userManager;
        this.groupManager = groupManager;
    }

    @Override
    public List<ApplicationUser> findUsers(String nameQuery, String emailQuery, UserSearchParams params) {
        boolean empty = isEmpty(nameQuery) && isEmpty(emailQuery);
        if (empty && !params.allowEmptyQuery()) {
            return new java.util.ArrayList<>();
        }
        Stream<StandinUser> users = userStore.all().stream()
                .filter(u -> u.isActive() ? params.includeActive() : params.includeInactive())
                .filter(u -> matches(nameQuery, u.getName()) || matches(nameQuery, u.getDisplayName()) || matches(nameQuery, u.getEmail()))
                .filter(u -> isEmpty(emailQuery) || matches(emailQuery, u.getEmail()));
        if (params.isSorted()) {
            users = users.sorted(Comparator.comparing(StandinUser::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        }
        if (params.getMaxResults() != null) {
            users = users.limit(params.getMaxResults());
        }
        return users.map(u -> userManager.getUserByKey(u.getKey())).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<Group> findGroups(String query) {
        return userStore.groups().stream().filter(g -> matches(query, g))
                .map(groupManager::getGroup).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean matches(String query, String value) {
        String q = isEmpty(query) ? "" : query.trim().toLowerCase();
        return q.isEmpty() || value != null && (value.toLowerCase().startsWith(q) || value.toLowerCase().contains(" " + q));
    }
}
