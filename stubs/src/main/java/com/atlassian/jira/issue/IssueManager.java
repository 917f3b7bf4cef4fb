/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    Issue updateIssue(ApplicationUser user, MutableIssue issue, UpdateIssueRequest updateIssueRequest);

    Issue createIssueObject(ApplicationUser remoteUser, Issue issue) throws CreateException;
}
