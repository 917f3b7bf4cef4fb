/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    List<Project> getProjectObjects();

    List<Project> getProjectsLeadBy(ApplicationUser leadUser);

    Project getProjectByCurrentKey(String projectKey);
}
