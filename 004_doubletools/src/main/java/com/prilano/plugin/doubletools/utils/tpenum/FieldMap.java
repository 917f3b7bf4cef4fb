/*
 * Each constant wraps one TPJiraFieldMap, built when the enum loads and returned as is by
 * getConfigItem; START_DATE is the only entry and is tagged as a date picker.
 */
package com.prilano.plugin.doubletools.utils.tpenum;

import com.prilano.plugin.doubletools.utils.pojo.TPJiraFieldMap;

/**
 * jira字段与禅道字段之间的映射关系
 */
public enum FieldMap {
    // 计划开始
    START_DATE(new TPJiraFieldMap("START_DATE", "", CustomFieldType.DATAPICKER)),
    ;

    private TPJiraFieldMap TPJiraFieldMap;

    FieldMap(TPJiraFieldMap TPJiraFieldMap) {
        this.TPJiraFieldMap = TPJiraFieldMap;
    }

    public TPJiraFieldMap getConfigItem() {
        return this.TPJiraFieldMap;
    }
}
