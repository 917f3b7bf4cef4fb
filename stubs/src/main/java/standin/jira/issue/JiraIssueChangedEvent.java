/* Stand-in tracker host (not the real product): the event the host publishes when an issue's fields change. */
package standin.jira.issue;

import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JiraIssueChangedEvent implements IssueChangedEvent {
    private final Issue issue;
    private final List<ChangeItemBean> changeItems;

    public JiraIssueChangedEvent(Issue issue, List<ChangeItemBean> changeItems) {
        this.issue = issue;
        this.changeItems = new ArrayList<>(changeItems);
    }

    @Override
    public Issue getIssue() {
        return issue;
    }

    @Override
    public Collection<ChangeItemBean> getChangeItems() {
        return changeItems;
    }
}
