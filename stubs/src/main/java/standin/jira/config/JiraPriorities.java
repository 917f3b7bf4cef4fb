/* Stand-in tracker host (not the real product): the tracker's priorities. */
package standin.jira.config;

import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;
import org.springframework.stereotype.Component;

import java.util.List;

@Component
public class JiraPriorities extends JiraConstantList implements PriorityManager {
    @Override
    public List<Priority> getPriorities() {
        return all();
    }
}
