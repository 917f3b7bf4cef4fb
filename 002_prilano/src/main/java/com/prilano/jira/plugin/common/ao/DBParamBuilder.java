/*
 * Collects column/value pairs in call order and returns them as the DBParam array that
 * ActiveObjects create calls take.
 */
package com.prilano.jira.plugin.common.ao;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;

/**
 * 构建 {@link DBParam} 数组, 字段名取列枚举的名称
 */
public class DBParamBuilder {

    private final List<DBParam> params = new ArrayList<>();

    public DBParamBuilder append(Object column, Object value) {
        // An enum constant's toString is its name, so COLUMN.TEAM_ID gives "TEAM_ID"; a repeated
        // column is kept twice.
        params.add(new DBParam(column.toString(), value));
        return this;
    }

    public DBParam[] build() {
        return params.toArray(new DBParam[0]);
    }
}
