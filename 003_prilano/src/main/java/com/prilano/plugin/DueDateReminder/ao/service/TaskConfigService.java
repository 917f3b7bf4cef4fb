/*
 * Creates a task config from a bean or with default values, and fetches one by id.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigBean;

public interface TaskConfigService {
    public TaskConfigEntity createTaskConfig(TaskConfigBean bean);

    public TaskConfigEntity getTaskConfigEntity(Integer id);

    public TaskConfigEntity createDefaultConfig();

}
