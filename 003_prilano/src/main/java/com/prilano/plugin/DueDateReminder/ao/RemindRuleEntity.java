/*
 * Active Objects row for REMIND_RULE describing one reminder rule: whether and how far to remind
 * before or after a date, whether to repeat and at what interval, and which kind of reminder the
 * rule belongs to.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("REMIND_RULE")
public interface RemindRuleEntity extends Entity, BaseConfig {

    /**
     * CREATOR and CREATE_DATE here are columns inherited from BaseConfig.
     */
    public static enum COLUMN {
        ID, ADVANCE_REMIND, ADVANCE_REMIND_TYPE, APPOINTED_DAY, ENABLE_REPEAT, APART_TIME, CREATOR, CREATE_DATE, TYPE
    }

    //提前提醒 0/1/2/3
    public void setAdvanceRemind(Integer advanceRemind);

    public Integer getAdvanceRemind();

    //提前 0 /延后 1
    public void setAdvanceRemindType(Integer payments);

    public Integer getAdvanceRemindType();

    //    提前/延后  时间 1/3/7
    public void setAppointedDay(String day);

    public String getAppointedDay();

    //是否重复 0 /1 push默认提前1天周一提醒
    public void setEnableRepeat(int enableRepeat);

    /**
     * Read back as a primitive int, unlike the Integer accessors around it.
     */
    public int getEnableRepeat();

    //相隔周期 1/3/7
    public void setApartTime(Integer apartTime);

    public Integer getApartTime();

    //0 概述提醒 1 任务计划 2 数据录入 3 页面配置 4 预设规则
    public void setType(int type);

    public int getType();
}
