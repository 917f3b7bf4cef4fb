/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.user.ApplicationUser;

public interface MutableIssue extends Issue {
    void setProjectId(Long projectId);

    void setIssueType(IssueType issueType);

    void setSummary(String summary);

    void setDescription(String description);

    void setAssignee(ApplicationUser assignee);

    void setReporter(ApplicationUser reporter);

    void setPriority(Priority priority);

    void setCustomFieldValue(CustomField customField, Object value);
}
