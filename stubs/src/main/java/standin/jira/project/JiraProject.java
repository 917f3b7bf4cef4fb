/* Stand-in tracker host (not the real product): a project of the tracker. */
package standin.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import standin.host.HostContext;
import standin.jira.config.JiraIssueTypes;
import standin.jira.user.JiraUserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JiraProject implements Project {
    /** The tracker's default project avatar. */
    static final Avatar DEFAULT_AVATAR = () -> 10324L;

    private final Long id;
    private final String key;
    private final String name;
    private final String lead;
    private final String description;
    private final String url;
    /** Ids of the project's issue types; empty means all issue types. */
    private final List<String> issueTypeIds;

    public JiraProject(Long id, String key, String name, String lead, String description, String url, List<String> issueTypeIds) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.lead = lead;
        this.description = description;
        this.url = url;
        this.issueTypeIds = new ArrayList<>(issueTypeIds);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Avatar getAvatar() {
        // Every project gives this same avatar here, while the tracker gives the avatar set for
        // each project.
        return DEFAULT_AVATAR;
    }

    public String getLeadName() {
        return lead;
    }

    @Override
    public ApplicationUser getProjectLead() {
        return HostContext.getBean(JiraUserManager.class).getUserByName(lead);
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        JiraIssueTypes issueTypes = HostContext.getBean(JiraIssueTypes.class);
        if (issueTypeIds.isEmpty()) {
            return issueTypes.getIssueTypes();
        }
        List<IssueType> types = new ArrayList<>();
        issueTypeIds.forEach(t -> types.add(issueTypes.find(t)));
        return types;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Project && id.equals(((Project) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
