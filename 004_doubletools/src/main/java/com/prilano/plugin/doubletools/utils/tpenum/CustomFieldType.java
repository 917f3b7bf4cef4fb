package com.prilano.plugin.doubletools.utils.tpenum;

/**
 * 自定义字段类型,主要用来标识字段控件的类型
 */
public enum CustomFieldType {
    /**
     * Declaration order fixes each constant's ordinal, so append new types at the end to keep
     * existing ordinals.
     */
    TEXTFIELD, // 文本
    TEXTAREA, // 文本区域
    SELECT, // 枚举
    DATETIME, // 日期
    JIRA, // JIRA单
    TEXTSINGLE, // 文本[单行文本]
    TEXTMULTI, // 文本[多行文本]
    SELECTSINGLE, // 选择器[单选]
    SELECTMULTI, // 选择器[多选]
    DATAPICKER, // 日期选择器
    NUMBERFIELD, // 数字型输入框
    RADIO, // 选择器[单选按钮]
    USERPICKERSINGLE // 用户选择[单选按钮]
}
