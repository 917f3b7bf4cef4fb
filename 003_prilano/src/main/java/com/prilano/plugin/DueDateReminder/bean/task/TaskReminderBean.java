/*
 * Holds the on/off switch for each reminder category plus the day window used for due-soon tasks,
 * and combines the four switches into one answer through isReminder.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

/**
 * @Description 该类为提醒事项实体对象，用于传值需要序列化
 */
@Getter
@Setter
@XmlAccessorType
public class TaskReminderBean {
    private boolean expiredTasks; //任务过期
    private boolean notDueDateTasks; //无截止日期任务
    private boolean dueWithinTasks; //即将到期任务
    /**
     * dueWithinDays is stored separately from dueWithinTasks and plays no part in isReminder.
     */
    private int dueWithinDays;
    private boolean otherTasks;  //其它任务

    public TaskReminderBean() {
    }

    //任务种类中有一个激活，提醒就为true
    public boolean isReminder() {
        // For example, only otherTasks set gives true, while all four flags false gives false.
        return expiredTasks || notDueDateTasks || dueWithinTasks || otherTasks;
    }

    public TaskReminderBean(boolean expiredTasks, boolean notDueDateTasks, boolean dueWithinTasks, int dueWithinDays, boolean otherTasks) {
        this.expiredTasks = expiredTasks;
        this.notDueDateTasks = notDueDateTasks;
        this.dueWithinTasks = dueWithinTasks;
        this.dueWithinDays = dueWithinDays;
        this.otherTasks = otherTasks;
    }

    /**
     * Lombok does not generate a getter when a method of that name already exists, so these
     * hand-written ones are the getters in use.
     */
    public boolean isExpiredTasks() {
        return expiredTasks;
    }

    public boolean isDueWithinTasks() {
        return dueWithinTasks;
    }

    public boolean isOtherTasks() {
        return otherTasks;
    }

    public boolean isNotDueDateTasks() {
        return notDueDateTasks;
    }
}
