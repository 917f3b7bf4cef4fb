/*
 * Accessor pairs that every entity shown here extends, so each table gains columns for creator,
 * creation time, modifier, modification time, deleter, deletion time and a deleted flag.
 */
package com.prilano.plugin.DueDateReminder.ao.base;

import java.util.Date;

import net.java.ao.schema.Default;

/**
 * 页面配置项的基础属性
 */
public interface BaseConfig {

	/**
	 * 创建用户
	 */
	public void setCreator(String creator);

	public String getCreator();

	/**
	 * 创建时间
	 */
	public void setCreateDate(Date date);

	public Date getCreateDate();

	/**
	 * 修改用户
	 */
	public void setModifier(String author);

	public String getModifier();

	/**
	 * 修改时间
	 */
	public void setModifyDate(Date date);

	public Date getModifyDate();

	/**
	 * 删除用户
	 */
	public void setDeletedBy(String name);

	public String getDeletedBy();

	/**
	 * 删除时间
	 */
	public void setDeleteDate(String date);

	/**
	 * Deletion time is stored as a String, while the create and modify times are Dates.
	 */
	public String getDeleteDate();

	/**
	 * 是否删除
	 */
	@Default("false")
	public void setDeleted(Boolean deleted);

	/**
	 * Defaults to false, so a row that was never flagged reads as not deleted.
	 */
	@Default("false")
	public Boolean getDeleted();
}
