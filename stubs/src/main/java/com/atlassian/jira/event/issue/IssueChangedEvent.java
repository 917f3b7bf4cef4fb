/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.Collection;

/** Published by the host when an issue's fields change. */
public interface IssueChangedEvent {
    Issue getIssue();

    Collection<ChangeItemBean> getChangeItems();
}
