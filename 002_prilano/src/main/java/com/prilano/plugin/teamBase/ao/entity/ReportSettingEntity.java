package com.prilano.plugin.teamBase.ao.entity;

import com.prilano.jira.plugin.common.ao.column.BaseColumn;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

import net.java.ao.schema.StringLength;

/**
 * 报表设置: TYPE 为 teamBase 的报表在 FIELD_CONTEXT (JSON) 的 teamIds 中记录所用团队
 */
public interface ReportSettingEntity extends BaseColumn, DeleteColumn {

    String getType();

    @StringLength(StringLength.UNLIMITED)
    String getFieldContext();

    enum COLUMN {
        TYPE, FIELD_CONTEXT
    }
}
