/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface Project {
    Long getId();

    String getKey();

    String getName();

    String getUrl();

    String getDescription();

    Avatar getAvatar();

    ApplicationUser getProjectLead();

    Collection<IssueType> getIssueTypes();
}
