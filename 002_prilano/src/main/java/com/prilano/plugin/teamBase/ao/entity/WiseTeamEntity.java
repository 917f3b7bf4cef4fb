/*
 * ActiveObjects entity for a team whose name, leader, description and active state can be changed
 * through setters. COLUMN names the table columns for DBParamBuilder and where clauses, including
 * some that this interface does not declare.
 */
package com.prilano.plugin.teamBase.ao.entity;

import com.prilano.jira.plugin.common.ao.column.BaseColumn;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

/**
 * 团队: 名称, 负责人(用户key), 描述, 状态(1 活跃, 2 不活跃)
 */
public interface WiseTeamEntity extends BaseColumn, DeleteColumn {

    String getName();

    void setName(String name);

    String getLeader();

    void setLeader(String leader);

    String getDesc();

    void setDesc(String desc);

    Integer getActive();

    void setActive(Integer active);

    enum COLUMN {
        ID, NAME, LEADER, DESC, ACTIVE, MODIFIER, MODIFY_TIME
    }
}
