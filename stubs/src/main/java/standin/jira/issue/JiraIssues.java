/* Stand-in tracker host (not the real product): the tracker's issues, kept in memory: create, read and update. */
package standin.jira.issue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.jira.config.JiraConstant;
import standin.jira.field.JiraCustomField;
import standin.jira.field.JiraCustomFields;
import standin.jira.project.JiraProjectManager;
import standin.jira.workflow.JiraWorkflows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Issues by id (from 10000). New issues start in the workflow's first status; {@link JiraIssueService} moves them. Each read returns a copy;
 * an update stores the fields set on that copy. A transition or an update that changes fields publishes
 * a {@link JiraIssueChangedEvent} through the host's event publisher, with one change item per changed field.
 */
@Component
public class JiraIssues implements IssueManager, IssueFactory {
    private static final Logger log = LoggerFactory.getLogger(JiraIssues.class);

    private final Map<Long, JiraIssue> issues = new TreeMap<>();
    private final Map<Long, Integer> issueCounters = new HashMap<>();
    private final JiraProjectManager projectManager;
    private final JiraWorkflows workflows;
    private final JiraCustomFields customFields;
    private final EventPublisher eventPublisher;

    public JiraIssues(JiraProjectManager projectManager, JiraWorkflows workflows, JiraCustomFields customFields, EventPublisher eventPublisher) {
        this.projectManager = projectManager;
        this.workflows = workflows;
        this.customFields = customFields;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public MutableIssue getIssue() {
        return new JiraIssue();
    }

    @Override
    public Issue createIssueObject(ApplicationUser remoteUser, Issue issue) throws CreateException {
        JiraIssue source = (JiraIssue) issue;
        Project project = projectManager.getProjectObj(source.projectId);
        JiraConstant status = workflows.initialStatus();
        if (project == null || source.issueType == null || source.summary == null || source.summary.isEmpty() || status == null) {
            throw new CreateException(project == null ? "No project given." : source.issueType == null ? "No issue type given."
                    : status == null ? "The workflow has no status." : "You must specify a summary of the issue.");
        }
        JiraIssue stored = source.copy();
        synchronized (this) {
            stored.id = 10000L + issues.size();
            int number = issueCounters.merge(project.getId(), 1, Integer::sum);
            stored.key = project.getKey() + "-" + number;
            stored.status = status;
            issues.put(stored.id, stored);
        }
        // Creation publishes no event here, only this log line, whereas the real manager
        // dispatches an issue-created event.
        log.info("Issue {} created by {}: {}", stored.key, remoteUser == null ? null : remoteUser.getName(), stored.summary);
        return stored.copy();
    }

    @Override
    public synchronized MutableIssue getIssueObject(Long id) {
        JiraIssue issue = id == null ? null : issues.get(id);
        return issue == null ? null : issue.copy();
    }

    public synchronized List<JiraIssue> all() {
        List<JiraIssue> list = new ArrayList<>();
        issues.values().forEach(i -> list.add(i.copy()));
        return list;
    }

    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, UpdateIssueRequest updateIssueRequest) {
        JiraIssue changed = (JiraIssue) issue;
        List<ChangeItemBean> items = new ArrayList<>();
        JiraIssue result;
        synchronized (this) {
            JiraIssue stored = issues.get(changed.id);
            if (stored == null) {
                throw new IllegalStateException("No issue with the id " + changed.id);
            }
            for (String field : changed.modified) {
                change(stored, changed, field, items);
            }
            changed.modified.clear();
            result = stored.copy();
        }
        // The user and the update request are ignored, and changes are published whenever some
        // field differs, whereas the real manager lets the request's event dispatch option decide
        // whether events go out.
        publish(result, items);
        return result;
    }

    private void change(JiraIssue stored, JiraIssue changed, String field, List<ChangeItemBean> items) {
        switch (field) {
            case "project":
                item(items, field, stored.projectId, changed.projectId);
                stored.projectId = changed.projectId;
                break;
            case "issuetype":
                item(items, field, stored.issueType, changed.issueType);
                stored.issueType = changed.issueType;
                break;
            case "summary":
                item(items, field, stored.summary, changed.summary);
                stored.summary = changed.summary;
                break;
            case "description":
                item(items, field, stored.description, changed.description);
                stored.description = changed.description;
                break;
            case "assignee":
                item(items, field, stored.assignee, changed.assignee);
                stored.assignee = changed.assignee;
                break;
            case "reporter":
                item(items, field, stored.reporter, changed.reporter);
                stored.reporter = changed.reporter;
                break;
            case "priority":
                item(items, field, stored.priority, changed.priority);
                stored.priority = changed.priority;
                break;
            default:
                Object from = stored.customFieldValues.get(field);
                Object to = changed.customFieldValues.get(field);
                if (!Objects.equals(from, to)) {
                    String name = customFields.all().stream().filter(f -> f.getId().equals(field)).map(JiraCustomField::getFieldName)
                            .findFirst().orElse(field);
                    items.add(new ChangeItemBean("custom", name, null, Objects.toString(from, null), null, Objects.toString(to, null)));
                }
                stored.customFieldValues.put(field, to);
        }
    }

    private static void item(List<ChangeItemBean> items, String field, Object from, Object to) {
        if (!Objects.equals(from, to)) {
            // The id columns stay null and both strings come from toString, whereas the real
            // change history also records ids for fields such as assignee, priority and issue
            // type.
            items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, field, null, Objects.toString(from, null), null, Objects.toString(to, null)));
        }
    }

    /**
     * Moves the issue through the workflow action (one that leaves its current status) and publishes the change;
     * null if the issue or action is not there.
     */
    JiraIssue transition(Long issueId, int actionId) {
        JiraIssue result;
        List<ChangeItemBean> items = new ArrayList<>();
        synchronized (this) {
            JiraIssue stored = issueId == null ? null : issues.get(issueId);
            JiraWorkflows.Action action = stored == null ? null : workflows.action(stored.status, actionId);
            if (action == null) {
                return null;
            }
            items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "status", ((JiraConstant) stored.status).getId(),
                    stored.status.getName(), action.getTo().getId(), action.getTo().getName()));
            stored.status = action.getTo();
            result = stored.copy();
        }
        log.info("Issue {} moved through '{}' from {} to {}", result.key, workflows.actions().stream()
                .filter(a -> a.getId() == actionId).findFirst().map(JiraWorkflows.Action::getName).orElse(null), items.get(0).getFromString(), result.status);
        publish(result, items);
        return result;
    }

    private void publish(JiraIssue issue, List<ChangeItemBean> items) {
        if (!items.isEmpty()) {
            eventPublisher.publish(new JiraIssueChangedEvent(issue.copy(), items));
        }
    }
}
