/* Stand-in tracker host (not the real product): the tracker's issue types. */
package standin.jira.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import org.springframework.stereotype.Component;

import java.util.Collection;

@Component
public class JiraIssueTypes extends JiraConstantList implements IssueTypeManager {
    @Override
    public Collection<IssueType> getIssueTypes() {
        return all();
    }
}
