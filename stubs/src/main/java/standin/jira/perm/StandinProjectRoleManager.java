/* Stand-in host (not the real tracker server): project roles and their users per project, kept in memory. */
package standin.jira.perm;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/** No role exists at start; {@link #addActor} creates a role on first use and puts a user in it for a project. */
@Component
public class StandinProjectRoleManager implements ProjectRoleManager {
    private final UserManager userManager;
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<String, Role> roles = new ConcurrentHashMap<>();
    /** role id + "/" + project id -> user keys */
    private final Map<String, Set<String>> actors = new ConcurrentHashMap<>();

    public StandinProjectRoleManager(@Lazy UserManager userManager) {
        this.userManager = userManager;
    }

    public void addActor(String roleName, Long projectId, String userKey) {
        Role role = roles.computeIfAbsent(roleName, n -> new Role(ids.incrementAndGet(), n));
        actors.computeIfAbsent(role.id + "/" + projectId, k -> new TreeSet<>()).add(userKey);
    }

    @Override
    public ProjectRole getProjectRole(String name) {
        return roles.get(name);
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        return roles.values().stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole role, Project project) {
        // Only user keys added with addActor count here, whereas the tracker also counts the
        // members of a group that is an actor of the role.
        return user != null && keys(role, project).contains(user.getKey());
    }

    @Override
    public ProjectRoleActors getProjectRoleActors(ProjectRole role, Project project) {
        Set<ApplicationUser> users = keys(role, project).stream().map(userManager::getUserByKey)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        return () -> users;
    }

    private Set<String> keys(ProjectRole role, Project project) {
        if (role == null || project == null) {
            return new TreeSet<>();
        }
        return actors.getOrDefault(role.getId() + "/" + project.getId(), new TreeSet<>());
    }

    private static final class Role implements ProjectRole {
        private final Long id;
        private final String name;

        private Role(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
