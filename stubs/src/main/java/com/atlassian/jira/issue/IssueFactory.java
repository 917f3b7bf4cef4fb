/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue;

public interface IssueFactory {
    /** A new, not yet stored issue. */
    MutableIssue getIssue();
}
