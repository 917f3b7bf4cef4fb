/*
 * ActiveObjects entity in which each row links one team to one project by their ids; COLUMN names
 * the two columns.
 */
package com.prilano.plugin.teamBase.ao.entity;

import com.prilano.jira.plugin.common.ao.column.BaseColumn;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

/**
 * 团队关联的项目
 */
public interface WiseTeamProjectEntity extends BaseColumn, DeleteColumn {

    Long getTeamId();

    void setTeamId(Long teamId);

    Long getProjectId();

    void setProjectId(Long projectId);

    enum COLUMN {
        TEAM_ID, PROJECT_ID
    }
}
