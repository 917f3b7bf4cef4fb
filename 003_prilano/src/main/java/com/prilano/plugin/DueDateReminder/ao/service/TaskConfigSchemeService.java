/*
 * Manages task reminder schemes: creating or updating them, looking them up by id, space key or
 * space keys, deleting them, and seeding and fetching the default scheme. It also works out a
 * scheme's space ids and reminder users, and updates its task config.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.prilano.confluence.plugin.common.error.DsdException;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeEntity;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigSchemeBean;

import java.util.List;

public interface TaskConfigSchemeService {
    @Transactional
    public TaskSchemeEntity createOrUpdateTaskConfigSchemeEntity(TaskConfigSchemeBean bean);

    public TaskSchemeEntity getTaskConfigSchemeEntityById(Integer id);

    public TaskSchemeEntity[] getAllTaskConfigScheme(boolean notDefault);

    public TaskSchemeEntity[] getTaskConfigBySpaceKeys(List<String> spaceKeys);

    @Transactional
    public void deleteTaskConfigSchemeById(Integer id) ;

    public TaskSchemeEntity getDefaultScheme();

    @Transactional
    public void initDefaultScheme() ;

    public List<Long> getSpaceIdLimitByConfig(TaskConfigSchemeBean schemeBean);

    public List<String> getReminderUsersByConfig(TaskConfigSchemeBean schemeBean);

    TaskSchemeEntity getTaskSchemeBySpaceKey(String spaceKey);

    @Transactional
    TaskConfigEntity updateTaskConfig(TaskConfigBean bean) throws DsdException;
}
