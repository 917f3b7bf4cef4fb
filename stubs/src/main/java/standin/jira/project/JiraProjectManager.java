/* Stand-in tracker host (not the real product): the tracker's projects, kept in memory. */
package standin.jira.project;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Projects by id; ids start at 10000 as in the tracker. */
@Component
public class JiraProjectManager implements ProjectManager {
    private final Map<Long, JiraProject> projects = new TreeMap<>();

    public synchronized JiraProject add(String key, String name, String lead, String description, String url, List<String> issueTypeIds) {
        if (getProjectByCurrentKey(key) != null) {
            throw new IllegalArgumentException("A project with the key '" + key + "' already exists.");
        }
        long id = 10000L + projects.size();
        JiraProject project = new JiraProject(id, key.toUpperCase(), name, lead, description, url, issueTypeIds);
        projects.put(id, project);
        return project;
    }

    @Override
    public synchronized Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    @Override
    public synchronized List<Project> getProjectObjects() {
        return new ArrayList<>(projects.values());
    }

    @Override
    public synchronized List<Project> getProjectsLeadBy(ApplicationUser leadUser) {
        return projects.values().stream().filter(p -> leadUser != null && p.getLeadName().equalsIgnoreCase(leadUser.getName()))
                .collect(Collectors.toList());
    }

    /** The project of the key; null if none. */
    @Override
    public synchronized Project getProjectByCurrentKey(String projectKey) {
        return projects.values().stream().filter(p -> p.getKey().equals(projectKey)).findFirst().orElse(null);
    }
}
