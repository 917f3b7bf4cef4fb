/*
 * ActiveObjects entity for one keyed global setting, which can point to a parent key; COLUMN gives
 * the column names for DBParamBuilder and for query clauses.
 */
package com.prilano.plugin.teamBase.ao.entity;

import com.prilano.jira.plugin.common.ao.column.BaseColumn;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

/**
 * 全局设置: 键, 值, 上级键, 是否停用(0 启用)
 */
public interface GlobalSettingEntity extends BaseColumn, DeleteColumn {

    String getKey();

    String getValue();

    void setValue(String value);

    String getParentKey();

    Integer getDisabled();

    void setDisabled(Integer disabled);

    enum COLUMN {
        KEY, VALUE, PARENT_KEY, DISABLED
    }
}
