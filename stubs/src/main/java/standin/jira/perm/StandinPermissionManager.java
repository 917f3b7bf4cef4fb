/* Stand-in host (not the real tracker server): project permissions by a fixed rule. */
package standin.jira.perm;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The stand-in's one permission scheme: every active user browses every project; the project lead and
 * the group {@code jira-administrators} administer it.
 */
@Component
public class StandinPermissionManager implements PermissionManager {
    static final String BROWSE_PROJECTS = "BROWSE_PROJECTS";
    static final String ADMINISTER_PROJECTS = "ADMINISTER_PROJECTS";
    static final String ADMINISTRATORS = "jira-administrators";

    private final ProjectManager projectManager;
    private final UserStore userStore;

    public StandinPermissionManager(@Lazy ProjectManager projectManager, UserStore userStore) {
        this.projectManager = projectManager;
        this.userStore = userStore;
    }

    @Override
    public Collection<Project> getProjects(ProjectPermissionKey key, ApplicationUser user) {
        return projectManager.getProjectObjects().stream()
                .filter(p -> hasPermission(key, p, user)).collect(Collectors.toList());
    }

    boolean hasPermission(ProjectPermissionKey key, Project project, ApplicationUser user) {
        StandinUser u = user == null ? null : userStore.get(user.getKey());
        // Without a user this always denies, whereas the real manager checks what anonymous users
        // are granted; any key but these two is also denied under this fixed scheme.
        if (u == null || !u.isActive()) {
            return false;
        }
        switch (key.permissionKey()) {
            case BROWSE_PROJECTS:
                return true;
            case ADMINISTER_PROJECTS:
                ApplicationUser lead = project.getProjectLead();
                return u.getGroups().contains(ADMINISTRATORS) || lead != null && lead.getKey().equals(user.getKey());
            default:
                return false;
        }
    }
}
