/*
 * Builds a TaskConfigBean from a TaskConfigEntity. The entity's reminder, reminder time and
 * recipient columns each hold JSON text, and fastjson2 parses each into its own bean. The ID and
 * the three beans go into the TaskConfigBean constructor.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.alibaba.fastjson2.JSON;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskRecipientBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskReminderBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskReminderTimeBean;

public class TaskConfigConverter {

    public static TaskConfigBean convertBean(TaskConfigEntity taskConfigEntity) {
        // A null entity yields an empty TaskConfigBean, not null, so callers get a bean whether or
        // not a row exists.
        if(taskConfigEntity == null) {
            return new TaskConfigBean();
        }
        // Each column is parsed on its own, so text that does not parse in one column does not
        // change how the other two are read.
        TaskReminderBean taskReminderBean = JSON.parseObject(taskConfigEntity.getTaskReminder(), TaskReminderBean.class);
        TaskReminderTimeBean taskReminderTimeBean = JSON.parseObject(taskConfigEntity.getReminderTime(), TaskReminderTimeBean.class);
        TaskRecipientBean taskRecipientBean = JSON.parseObject(taskConfigEntity.getReminderRecipient(), TaskRecipientBean.class);
        return new TaskConfigBean(taskConfigEntity.getID(), taskReminderBean, taskReminderTimeBean, taskRecipientBean);
    }
}
