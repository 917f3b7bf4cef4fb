/*
 * Fluent builder that collects reminder settings into one ContentConfigBean and returns it from
 * build() only when that bean's own required-field check passes. Each setter method writes
 * straight into the wrapped bean and returns the builder, so calls chain in any order. For
 * example, new ContentConfigBeanBuilder().pageId(12L).reminderType(1).build() sets two fields and
 * then validates. Because build() hands back the same wrapped instance, later setter calls on the
 * builder still change the object that was already returned.
 */
package com.prilano.plugin.DueDateReminder.bean.builder;

import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;
import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;
import com.prilano.plugin.DueDateReminder.constants.ExceptionEnum;
import com.prilano.plugin.DueDateReminder.exception.ReminderException;

import java.util.List;

/**
 * Although the builder extends ContentConfigBean, none of its methods write the fields it
 * inherits. Every value goes into the separate wrapped instance, and that instance is what build()
 * returns.
 */
public class ContentConfigBeanBuilder extends ContentConfigBean {


    /**
     * Created once per builder in the instance initializer below, so it is never null when the
     * setter methods or build() run.
     */
    private ContentConfigBean contentConfigBean;

    {
        contentConfigBean = new ContentConfigBean();
    }


    /**
     * Validation is left to ContentConfigBean.checkRequires(). When that returns false, a
     * ReminderException carrying REMINDER_CONFIG_REQUIRED is thrown and nothing is returned.
     * Calling build() more than once returns the same object each time.
     */
    public ContentConfigBean build() throws ReminderException {
        if (!contentConfigBean.checkRequires()) throw new ReminderException(ExceptionEnum.REMINDER_CONFIG_REQUIRED);
        return contentConfigBean;
    }

    public ContentConfigBeanBuilder pageId(Long pageId) {
        contentConfigBean.setPageId(pageId);
        return this;
    }

    public ContentConfigBeanBuilder dateTimeFormat(String dateTimeFormat) {
        contentConfigBean.setDateTimeFormat(dateTimeFormat);
        return this;
    }

    public ContentConfigBeanBuilder pageTargets(String pageTargets) {
        contentConfigBean.setPageTargets(pageTargets);
        return this;
    }

    public ContentConfigBeanBuilder targetType(String targetType) {
        contentConfigBean.setTargetType(targetType);
        return this;
    }

    public ContentConfigBeanBuilder reminderTime(String reminderTime) {
        contentConfigBean.setReminderTime(reminderTime);
        return this;
    }

    public ContentConfigBeanBuilder reminderType(Integer reminderType) {
        contentConfigBean.setReminderType(reminderType);
        return this;
    }

    public ContentConfigBeanBuilder reminderUnit(Integer reminderUnit) {
        contentConfigBean.setReminderUnit(reminderUnit);
        return this;
    }

    public ContentConfigBeanBuilder reminderUnitValue(Integer reminderUnitValue) {
        contentConfigBean.setReminderUnitValue(reminderUnitValue);
        return this;
    }

    public ContentConfigBeanBuilder reminderDetailsValue(String reminderDetailsValue) {
        contentConfigBean.setReminderDetailsValue(reminderDetailsValue);
        return this;
    }

    public ContentConfigBeanBuilder enableAfterExpiration(Integer enableAfterExpiration) {
        contentConfigBean.setEnableAfterExpiration(enableAfterExpiration);
        return this;
    }

    /**
     * The builder name and the bean property differ here, since the value is stored through
     * setEnableLaterValue. The parameter is a primitive int, so unlike Integer options such as
     * reminderType it can never be passed as null.
     */
    public ContentConfigBeanBuilder enableLaterValueExpiration(int enableLaterValueExpiration) {
        contentConfigBean.setEnableLaterValue(enableLaterValueExpiration);
        return this;
    }

    /**
     * This is a primitive int, as in laterEveryType, so a caller cannot leave it null through this
     * method.
     */
    public ContentConfigBeanBuilder laterEveryNumber(int laterEveryNumber) {
        contentConfigBean.setLaterEveryNumber(laterEveryNumber);
        return this;
    }

    public ContentConfigBeanBuilder laterEveryType(int laterEveryType) {
        contentConfigBean.setLaterEveryType(laterEveryType);
        return this;
    }

    public ContentConfigBeanBuilder laterDeadline(String laterDeadline) {
        contentConfigBean.setLaterDeadline(laterDeadline);
        return this;
    }

    public ContentConfigBeanBuilder laterReminderDays(String laterReminderDays) {
        contentConfigBean.setLaterReminderDays(laterReminderDays);
        return this;
    }

    /**
     * The value is stored as the bean's ruleCheckouts property, without the Expiration suffix used
     * in this method's name.
     */
    public ContentConfigBeanBuilder ruleCheckoutsExpiration(String ruleCheckoutsExpiration) {
        contentConfigBean.setRuleCheckouts(ruleCheckoutsExpiration);
        return this;
    }

    public ContentConfigBeanBuilder cronExpressions(String cronExpressions) {
        contentConfigBean.setCronExpressions(cronExpressions);
        return this;
    }

    public ContentConfigBeanBuilder receiveCrowd(String receiveCrowd) {
        contentConfigBean.setReceiveCrowd(receiveCrowd);
        return this;
    }

    /**
     * The string is passed through to setReceiveUsers unchanged, with no parsing or splitting of
     * users at this point.
     */
    public ContentConfigBeanBuilder receiveUsers(String users) {
        contentConfigBean.setReceiveUsers(users);
        return this;
    }

    public ContentConfigBeanBuilder userGroupsSelected(UserGroupBean userGroupBean) {
        contentConfigBean.setUserGroupsSelected(userGroupBean);
        return this;
    }

    /**
     * The list reference is handed to the bean setter as given, and no copy is made in this
     * method.
     */
    public ContentConfigBeanBuilder userColumnsSelected(List<String> userColumnsSelected) {
        contentConfigBean.setUserColumnsSelected(userColumnsSelected);
        return this;
    }

    public ContentConfigBeanBuilder remindDate(String remindDate) {
        contentConfigBean.setRemindDate(remindDate);
        return this;
    }

    public ContentConfigBeanBuilder remarks(String remarks) {
        contentConfigBean.setRemarks(remarks);
        return this;
    }
}
