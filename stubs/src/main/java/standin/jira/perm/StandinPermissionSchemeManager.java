/* Stand-in host (not the real tracker server): the users holding a project permission. */
package standin.jira.perm;

import com.atlassian.jira.permission.PermissionContext;
import com.atlassian.jira.permission.PermissionContextFactory;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import standin.common.UserStore;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/** Also the factory of permission contexts: a context is the project asked about. */
@Component
public class StandinPermissionSchemeManager implements PermissionSchemeManager, PermissionContextFactory {
    private final StandinPermissionManager permissionManager;
    private final UserManager userManager;
    private final UserStore userStore;

    public StandinPermissionSchemeManager(StandinPermissionManager permissionManager, @Lazy UserManager userManager,
                                          UserStore userStore) {
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.userStore = userStore;
    }

    @Override
    public Collection<ApplicationUser> getUsers(ProjectPermissionKey key, PermissionContext ctx) {
        // Only a context made by getPermissionContext below works here: any other
        // PermissionContext fails this cast with a ClassCastException.
        Project project = ((ProjectContext) ctx).project;
        return userStore.all().stream().map(u -> userManager.getUserByKey(u.getKey())).filter(Objects::nonNull)
                .filter(u -> permissionManager.hasPermission(key, project, u)).collect(Collectors.toList());
    }

    @Override
    public PermissionContext getPermissionContext(Project project) {
        return new ProjectContext(project);
    }

    private static final class ProjectContext implements PermissionContext {
        private final Project project;

        private ProjectContext(Project project) {
            this.project = project;
        }
    }
}
