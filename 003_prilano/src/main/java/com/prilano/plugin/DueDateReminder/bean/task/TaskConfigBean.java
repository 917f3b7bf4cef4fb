/*
 * Groups one reminder configuration: which task categories to report, the sending schedule, the
 * recipients, a default flag and a list of space keys; Lombok supplies getters and setters.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType
public class TaskConfigBean {
    private Integer id;
    private TaskReminderBean taskReminder;
    private TaskReminderTimeBean taskReminderTime;
    private TaskRecipientBean taskRecipient;
    private int defaultConfig;
    private List<String> spaces;

    public TaskConfigBean() {
    }

    /**
     * This constructor leaves defaultConfig at 0 and spaces null, so callers that need them must
     * use the setters.
     */
    public TaskConfigBean(Integer id, TaskReminderBean taskReminderBean, TaskReminderTimeBean reminderTimeBean,
                          TaskRecipientBean taskRecipientBean) {
        this.id = id;
        this.taskReminder = taskReminderBean;
        this.taskReminderTime = reminderTimeBean;
        this.taskRecipient = taskRecipientBean;
    }
}
