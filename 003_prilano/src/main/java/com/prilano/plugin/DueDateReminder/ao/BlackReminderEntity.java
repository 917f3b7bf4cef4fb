/*
 * Maps one BLACK_REMINDER row through Active Objects, recording a user key, whether it applies to
 * a page (0) or a table (1), the content config and date column it concerns, the spaces it covers
 * and a duration rule, plus the BaseConfig audit and soft-delete columns.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * 黑名单配置实体
 */
@Table("BLACK_REMINDER")
public interface BlackReminderEntity extends Entity, BaseConfig {

	public static enum COLUMN {
		ID,USERKEY,TYPE,CONTENT_CONFIG_ID,DATE_COLUMN,SPACES,BEFORE_DATE
	}

	//用户ID，对应页面属性或表格配置WeChartBody中的userKey值
	public String getUserkey();
	public void setUserkey(String userkey);

	//0-page,1-table
	public int getType();
	public void  setType(int type);

	//页面配置表ID
	public int getContentConfigId();
	public void setContentConfigId(int contentConfigId);

	//提醒截至时间列
	public String getDateColumn();
	public void setDateColumn(String dateColumn);

	//空间Key数组
	public String getSpaces();
	/**
	 * Setting unlimited length on the setter applies to the shared SPACES column, so a long list
	 * of space keys is kept as large text.
	 */
	@StringLength(StringLength.UNLIMITED)
	public void setSpaces(String spaces);

	//规则 eg:PT30H, PT7D , PT24H
	public String getBeforeDate();
	public void setBeforeDate(String beforeDate);

}
