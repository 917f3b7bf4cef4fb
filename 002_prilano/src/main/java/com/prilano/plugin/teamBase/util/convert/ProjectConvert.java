/*
 * Builds a project bean from a Jira project, copying its basic fields and composing a relative
 * icon path.
 */
package com.prilano.plugin.teamBase.util.convert;

import com.atlassian.jira.project.Project;
import com.prilano.plugin.teamBase.rest.vo.ProjectBean;

public class ProjectConvert {
    public static ProjectBean convert2Bean(Project project) {
        ProjectBean projectBean = new ProjectBean();
        projectBean.setId(project.getId());
        projectBean.setKey(project.getKey());
        projectBean.setName(project.getName());
        projectBean.setUrl(project.getUrl());
        projectBean.setDesc(project.getDescription());

        // For example, pid 10000 and avatar id 10324 give
        // "/secure/projectavatar?size=xsmall&pid=10000&avatarId=10324".
        projectBean.setIcon(String.format("/secure/projectavatar?size=xsmall&pid=%s&avatarId=%s", project.getId(), project.getAvatar().getId()));

        return projectBean;
    }
}
