/*
 * ActiveObjects entity in which each row ties one user or group to a team with view and manager
 * flags. The flags are Integer, so a row can hold null as well as 0 or 1. COLUMN names the
 * columns.
 */
package com.prilano.plugin.teamBase.ao.entity;

import com.prilano.jira.plugin.common.ao.column.BaseColumn;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

/**
 * 团队成员: TYPE 0 时 VALUE 为用户key, 1 时为用户组名; AUTH_VIEW/AUTH_MANAGER 为 1 时有查看/管理权限
 */
public interface WiseTeamUserEntity extends BaseColumn, DeleteColumn {

    Long getTeamId();

    void setTeamId(Long teamId);

    String getValue();

    void setValue(String value);

    Integer getType();

    void setType(Integer type);

    Integer getAuthView();

    void setAuthView(Integer authView);

    Integer getAuthManager();

    void setAuthManager(Integer authManager);

    enum COLUMN {
        TEAM_ID, VALUE, TYPE, AUTH_VIEW, AUTH_MANAGER
    }
}
