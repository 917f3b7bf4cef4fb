/*
 * Defines the Active Objects row for CONTENT_CONFIG: a reminder setup bound to one page id, naming
 * the targets on that page, the date format, when and how reminders repeat, the optional follow-up
 * reminders and who receives them. Each column is reached through a setter and getter pair, and a
 * size, default or index annotation may sit on either accessor of the pair and still apply to the
 * one column. The creator, modification and soft-delete columns come from BaseConfig.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * 页面配置项配置实体
 */
@Table("CONTENT_CONFIG")
public interface ContentConfigEntity extends Entity, BaseConfig {

    /**
     * Upper-case constants that match the column names Active Objects derives from the accessors.
     * The list covers only some columns: it omits ENABLE, RECEIVE_USER_GROUPS and USER_COLUMNS,
     * and it includes DELETED from BaseConfig.
     */
    public static enum COLUMN {
        ID, PAGE_ID, DATE_TIME_FORMAT, PAGE_TARGETS, TARGET_TYPE, REMINDER_TIME, REMINDER_TYPE, REMINDER_UNIT, REMINDER_UNIT_VALUE,
        REMINDER_DETAILS_VALUE, ENABLE_AFTER_EXPIRATION, ENABLE_LATER_VALUE, RULE_CHECKOUTS, CRON_EXPRESSIONS, RECEIVE_CROWD, RECEIVE_USERS, DELETED, REMIND_DATE, REMARKS, LATER_EVERY_NUMBER, LATER_EVERY_TYPE, LATER_DEADLINE, LATER_REMINDER_DAYS
    }

    public void setPageId(Long pageId);

    public Long getPageId();

    public void setDateTimeFormat(String dateTimeFormat);

    public String getDateTimeFormat();

    public void setPageTargets(String pageTargets);

    /**
     * Unlimited length stores the page target list as a large text column rather than a bounded
     * string.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getPageTargets();

    //PAGE_PROFILE-页面属性 table-表格 global_excel-全局excel
    @Indexed
    public void setTargetType(String targetType);

    /**
     * The index declared on setTargetType covers this column, so queries that filter configs by
     * target type can use it.
     */
    public String getTargetType();

    //按日期时间   按日期
    public void setReminderTime(String reminderTime);

    public String getReminderTime();

    //阶梯提醒   循环提醒
    public void setReminderType(Integer reminderType);

    public Integer getReminderType();

    //0 周  1 月  2天
    @Default("-1")
    public void setReminderUnit(Integer setReminderUnit);

    /**
     * The matching defaults on both accessors give a row created without a unit the value -1,
     * which lies outside the 0 to 2 codes listed above.
     */
    @Default("-1")
    public Integer getReminderUnit();

    //文本框中的内容
    public void setReminderUnitValue(Integer setReminderUnitValue);

    public Integer getReminderUnitValue();

    //根据表内容逐个显示
    public void setReminderDetailsValue(String setReminderDetailsValue);

    public String getReminderDetailsValue();

    //提醒结束选择     0 无 1 到期后
    public void setEnableAfterExpiration(Integer enableAfterExpiration);

    public Integer getEnableAfterExpiration();

    //开启转为后续提醒  0 是否开启  1 时间类型
    public void setEnableLaterValue(int enableLaterValue);

    public int getEnableLaterValue();

    /**
     * The follow-up fields (every number and type, deadline, reminder days) are primitive ints or
     * strings, and only the days list is declared unlimited length.
     */
    public void setLaterEveryNumber(int number);

    public int getLaterEveryNumber();

    public void setLaterEveryType(int type);

    public int getLaterEveryType();

    public void setLaterDeadline(String deadline);

    public String getLaterDeadline();

    public void setLaterReminderDays(String days);

    @StringLength(StringLength.UNLIMITED)
    public String getLaterReminderDays();

    //在列表中出现     checkbox1 checkbox2
    public void setRuleCheckouts(String ruleCheckouts);

    @StringLength(StringLength.UNLIMITED)
    public String getRuleCheckouts();

    //0 0 0 *  *  ?
    public void setCronExpressions(String cronExpressions);

    public String getCronExpressions();


    //ifConfluence ifuser ifZHW
    public void setReceiveCrowd(String receiveCrowd);

    public String getReceiveCrowd();

    //user1,group1
    public void setReceiveUsers(String receiveUsers);

    @StringLength(StringLength.UNLIMITED)
    public String getReceiveUsers();

    /**
     * Receiver groups and user columns are stored as unlimited-length text, like receiveUsers.
     */
    public void setReceiveUserGroups(String receiveUserGroups);

    @StringLength(StringLength.UNLIMITED)
    public String getReceiveUserGroups();

    public void setUserColumns(String userColumns);

    @StringLength(StringLength.UNLIMITED)
    public String getUserColumns();

    /**
     * Indexed like targetType; the flag is an Integer, so rows created without one can hold null.
     */
    @Indexed
    public void setEnable(Integer enable);

    public Integer getEnable();

    public void setRemindDate(String date);

    public String getRemindDate();

    public void setRemarks(String remarks);

    public String getRemarks();


}
