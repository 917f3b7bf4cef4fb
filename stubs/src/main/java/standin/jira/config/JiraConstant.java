/* Stand-in tracker host (not the real product): an issue type, priority or status: an id and a name. */
package standin.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;

/**
 * In one object: issue type, priority and status; the tracker uses a class for each.
 */
public class JiraConstant implements IssueType, Priority, Status {
    private final String id;
    private final String name;

    public JiraConstant(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraConstant && getClass() == o.getClass() && id.equals(((JiraConstant) o).id)
                && name.equals(((JiraConstant) o).name);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
