package com.prilano.jira.plugin.common.ao.column;

import net.java.ao.Polymorphic;

/**
 * 基础表格，包含部分创建修改键和
 * 创建和最后修改和时间字段
 */
@Polymorphic
public interface BaseColumn extends CreateColumn, UpdateColumn {
}
