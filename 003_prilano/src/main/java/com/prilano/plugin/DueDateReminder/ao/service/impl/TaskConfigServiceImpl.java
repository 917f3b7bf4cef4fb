/*
 * Creates and reads task config rows through ActiveObjects, storing the reminder, reminder-time
 * and recipient settings as JSON strings. createDefaultConfig builds a bean with fixed settings
 * and passes it to createTaskConfig, which inserts the row inside a transaction and stamps the
 * creator and creation date.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.alibaba.fastjson2.JSON;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigService;
import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskRecipientBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskReminderBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskReminderTimeBean;

import java.util.ArrayList;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import net.java.ao.Query;

/**
 * Lombok generates the constructor that receives the ActiveObjects service and the transaction
 * template.
 */
@RequiredArgsConstructor
public class TaskConfigServiceImpl implements TaskConfigService {

    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;

    @Override
    public TaskConfigEntity createTaskConfig(TaskConfigBean taskConfigBean) {
        // The insert and save run inside one transaction, and the saved entity is returned from
        // the callback.
        return transactionTemplate.execute(() -> {
            // The creator is recorded only when a user is logged in, while the creation date is
            // always set.
            ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();

            TaskConfigEntity taskConfigEntity = ao.create(TaskConfigEntity.class);
            if (loggedInUser != null) {
                taskConfigEntity.setCreator(loggedInUser.getKey().getStringValue());
            }
            taskConfigEntity.setCreateDate(new Date());
            taskConfigEntity.setTaskReminder(JSON.toJSONString(taskConfigBean.getTaskReminder()));
            taskConfigEntity.setReminderTime(JSON.toJSONString(taskConfigBean.getTaskReminderTime()));
            taskConfigEntity.setReminderRecipient(JSON.toJSONString(taskConfigBean.getTaskRecipient()));
            taskConfigEntity.save();
            return taskConfigEntity;
        });
    }

    @Override
    public TaskConfigEntity getTaskConfigEntity(Integer id) {
        // The lookup is done by query, so a missing ID returns null instead of throwing.
        Query query = Query.select().where(String.format("%s = ?", TaskConfigEntity.COLUMN.ID), id);
        TaskConfigEntity[] taskConfigEntities = ao.find(TaskConfigEntity.class, query);
        if (taskConfigEntities.length != 0) {
            return taskConfigEntities[0];
        }
        return null;
    }

    @Override
    public TaskConfigEntity createDefaultConfig() {
        // The settings are fixed, including an "08:00" time string and an empty list. Every scheme
        // created through TaskConfigSchemeServiceImpl starts from this config.
        TaskConfigBean taskConfigBean =  new TaskConfigBean();
        taskConfigBean.setTaskReminder(new TaskReminderBean(false,false,false, 7, false));
        taskConfigBean.setTaskReminderTime(new TaskReminderTimeBean(1,1,"08:00", new ArrayList<>()));
        taskConfigBean.setTaskRecipient(new TaskRecipientBean(1, new UserGroupBean()));
        return createTaskConfig(taskConfigBean);
    }
}
