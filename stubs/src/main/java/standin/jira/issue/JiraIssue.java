/* Stand-in tracker host (not the real product): an issue of the tracker; setters record which fields were changed. */
package standin.jira.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import standin.host.HostContext;
import standin.jira.field.JiraCustomField;
import standin.jira.project.JiraProjectManager;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JiraIssue implements MutableIssue {
    Long id;
    String key;
    Long projectId;
    IssueType issueType;
    String summary;
    String description;
    ApplicationUser assignee;
    ApplicationUser reporter;
    Priority priority;
    Status status;
    /** Custom field values by field id. */
    final Map<String, Object> customFieldValues = new LinkedHashMap<>();
    /** Names of the fields set since the issue was read ({@code customfield_...} for custom fields). */
    final Set<String> modified = new LinkedHashSet<>();

    JiraIssue copy() {
        JiraIssue c = new JiraIssue();
        c.id = id;
        c.key = key;
        c.projectId = projectId;
        c.issueType = issueType;
        c.summary = summary;
        c.description = description;
        c.assignee = assignee;
        c.reporter = reporter;
        c.priority = priority;
        c.status = status;
        c.customFieldValues.putAll(customFieldValues);
        return c;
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
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public Long getProjectId() {
        return projectId;
    }

    @Override
    public Project getProjectObject() {
        return HostContext.getBean(JiraProjectManager.class).getProjectObj(projectId);
    }

    @Override
    public IssueType getIssueType() {
        return issueType;
    }

    @Override
    public ApplicationUser getReporter() {
        return reporter;
    }

    @Override
    public ApplicationUser getAssignee() {
        return assignee;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        // Only this stub's own field class is accepted: any other CustomField implementation fails
        // the cast with a ClassCastException, whereas the real issue reads a value for any custom
        // field.
        return customFieldValues.get(((JiraCustomField) customField).getId());
    }

    public Map<String, Object> getCustomFieldValues() {
        return customFieldValues;
    }

    @Override
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
        modified.add("project");
    }

    @Override
    public void setIssueType(IssueType issueType) {
        this.issueType = issueType;
        modified.add("issuetype");
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
        modified.add("summary");
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
        modified.add("description");
    }

    @Override
    public void setAssignee(ApplicationUser assignee) {
        this.assignee = assignee;
        modified.add("assignee");
    }

    @Override
    public void setReporter(ApplicationUser reporter) {
        this.reporter = reporter;
        modified.add("reporter");
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
        modified.add("priority");
    }

    @Override
    public void setCustomFieldValue(CustomField customField, Object value) {
        String fieldId = ((JiraCustomField) customField).getId();
        customFieldValues.put(fieldId, value);
        modified.add(fieldId);
    }

    @Override
    public String toString() {
        return key;
    }
}
