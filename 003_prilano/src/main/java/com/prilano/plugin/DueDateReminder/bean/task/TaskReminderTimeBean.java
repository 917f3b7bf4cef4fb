/*
 * Describes when reminders are sent: a repeat count with a unit code, a time-of-day string and a
 * list of day numbers; the class only stores these values and interprets none of them.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType
public class TaskReminderTimeBean {
    private int everyNumber;
    private int everyType;
    private String reminderTime;
    private List<Integer> reminderDays;

    public TaskReminderTimeBean() {
    }

    public TaskReminderTimeBean(int everyNumber, int everyType, String reminderTime, List<Integer> reminderDays) {
        this.everyNumber = everyNumber;
        this.everyType = everyType;
        this.reminderTime = reminderTime;
        this.reminderDays = reminderDays;
    }

}
