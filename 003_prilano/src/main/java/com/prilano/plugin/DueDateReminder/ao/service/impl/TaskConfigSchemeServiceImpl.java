/*
 * Manages reminder configuration schemes stored through ActiveObjects. Each scheme row points to
 * one task config row, and that config stores the scheme's ID back. Spaces are tied to schemes
 * through separate scheme-space link rows. Creating a scheme or editing its config also registers
 * a reminder job with the scheduler, and deleting a scheme removes its row, config, links and job.
 * The scheme flagged as default covers every space that has no link, so lookups by space key fall
 * back to it, and initDefaultScheme creates it once if none exists.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.alibaba.fastjson2.JSON;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.config.JobId;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.confluence.plugin.common.error.DsdException;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeSpaceEntity;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigSchemeService;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.TaskSchemeSpaceService;
import com.prilano.plugin.DueDateReminder.bean.SpaceBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigSchemeBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskRecipientBean;
import com.prilano.plugin.DueDateReminder.confluenceScheduler.SchedulerUtils;
import com.prilano.plugin.DueDateReminder.manager.DsdSpaceManager;
import com.prilano.plugin.DueDateReminder.manager.DsdUserManager;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lombok generates a constructor that takes every final field in declaration order, and that
 * constructor is how the collaborators below are supplied.
 */
@RequiredArgsConstructor
public class TaskConfigSchemeServiceImpl implements TaskConfigSchemeService {

    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    private final ActiveObjects ao;
    private final TaskConfigService taskConfigService;
    private final TransactionTemplate transactionTemplate;

    private final TaskSchemeSpaceService taskSchemeSpaceService;
    private final SpaceManager spaceManager;
    private final DsdSpaceManager dsdSpaceManager;

    private final UserAccessor userAccessor;

    private final DsdUserManager dsdUserManager;

    private final SchedulerUtils schedulerUtils;

    @Override
    public TaskSchemeEntity createOrUpdateTaskConfigSchemeEntity(TaskConfigSchemeBean taskConfigScheme) {
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        TaskSchemeEntity taskSchemeEntity;
        if (taskConfigScheme.getId() != null) {
            // 更新逻辑
            taskSchemeEntity = getTaskConfigSchemeEntityById(taskConfigScheme.getId());
            if (taskSchemeEntity != null) {
                taskSchemeEntity.setName(taskConfigScheme.getName());
                taskSchemeEntity.setDescription(taskConfigScheme.getDescription());
                taskSchemeEntity.setModifyDate(new Date());
                // The modifier or creator is recorded only when a user is logged in, so calls made
                // outside a user context leave it unset.
                if (loggedInUser != null) {
                    taskSchemeEntity.setModifier(loggedInUser.getKey().getStringValue());
                }
                taskSchemeEntity.save();
            }
        } else {
            // 新建逻辑
            taskSchemeEntity = ao.create(TaskSchemeEntity.class);
            taskSchemeEntity.setName(taskConfigScheme.getName());
            taskSchemeEntity.setDescription(taskConfigScheme.getDescription());
            taskSchemeEntity.setCreateDate(new Date());
            if (loggedInUser != null) {
                taskSchemeEntity.setCreator(loggedInUser.getKey().getStringValue());
            }
            // A new scheme always starts from the fixed default config instead of settings taken
            // from the bean.
            TaskConfigEntity defaultConfig = taskConfigService.createDefaultConfig();
            taskSchemeEntity.setTaskConfig(defaultConfig);
            // ActiveObjects inserts the row in create, so the scheme already has its ID here and
            // the config can store the back-reference before either row is saved.
            defaultConfig.setSchemeId(taskSchemeEntity.getID());
            defaultConfig.save();
            taskSchemeEntity.save();

            // 当新建方案时，添加提醒任务调度
            schedulerUtils.addTaskJob(defaultConfig, false);
        }

        return taskSchemeEntity;
    }

    @Override
    public TaskSchemeEntity getTaskConfigSchemeEntityById(Integer id) {
        return ao.get(TaskSchemeEntity.class, id);
    }

    @Override
    public TaskSchemeEntity[] getAllTaskConfigScheme(boolean isGetDefault) {

        // With isGetDefault true, every scheme is returned, including the default one, in no
        // specified order.
        Query query = Query.select();
        if (!isGetDefault) {
            // Otherwise rows whose DEFAULT_SCHEME equals 1 are filtered out, and the rest are
            // ordered newest first.
            query = Query.select().where(String.format("%s != ?", TaskSchemeEntity.COLUMN.DEFAULT_SCHEME), 1).order("CREATE_DATE DESC");
        }
        return ao.find(TaskSchemeEntity.class, query);
    }

    /**
     * 通过spaceKeys获取配置方案
     */
    @Override
    public TaskSchemeEntity[] getTaskConfigBySpaceKeys(List<String> spaceKeys) {
        TaskSchemeSpaceEntity[] taskSchemeSpaceEntities = taskSchemeSpaceService.getSchemeSpacesBySpaceKeys(spaceKeys);
        // An empty result returns early, which keeps the IN clause below from being built with an
        // empty list.
        if (taskSchemeSpaceEntities.length == 0) {
            return new TaskSchemeEntity[0];
        }

        // Several spaces can share a scheme, so the IDs go into a set. For example, links to
        // schemes 3, 7 and 3 give "3,7" and the clause ID in (3,7).
        Set<Integer> schemeIdSet = Arrays.stream(taskSchemeSpaceEntities).map(TaskSchemeSpaceEntity::getSchemeId).collect(Collectors.toSet());
        String join = StringUtils.join(schemeIdSet, ",");

        Query select = Query.select().where(String.format("%s in (%s)", TaskSchemeEntity.COLUMN.ID, join)).order("CREATE_DATE DESC");
        return ao.find(TaskSchemeEntity.class, select);
    }

    @Override
    public void deleteTaskConfigSchemeById(Integer id) {
        // The scheme and its config are deleted only if the scheme exists. The link and job
        // cleanup below runs even when the ID matched nothing.
        TaskSchemeEntity taskSchemeEntity = ao.get(TaskSchemeEntity.class, id);
        if (taskSchemeEntity != null) {
            TaskConfigEntity taskConfig = taskSchemeEntity.getTaskConfig();
            ao.delete(taskSchemeEntity);
            if (taskConfig != null) {
                ao.delete(taskConfig);
            }
        }

        TaskSchemeSpaceEntity[] taskSchemeSpaceEntities = taskSchemeSpaceService.getSchemeSpacesBySchemeId(id);

        for (TaskSchemeSpaceEntity taskSchemeSpaceEntity : taskSchemeSpaceEntities) {
            ao.delete(taskSchemeSpaceEntity);
        }
        // The job ID is derived from the scheme ID, so deleting scheme 5 removes the job
        // "taskJob-5".
        schedulerUtils.removeJob(JobId.of("taskJob-" + id));
    }

    @Override
    public TaskSchemeEntity getDefaultScheme() {
        // Only the first row is returned even if several rows carry the default flag, and null is
        // returned when none do.
        Query query = Query.select().where(String.format("%s = ?", TaskSchemeEntity.COLUMN.DEFAULT_SCHEME), 1);
        TaskSchemeEntity[] taskConfigSchemeEntities = ao.find(TaskSchemeEntity.class, query);
        if (taskConfigSchemeEntities.length != 0) {
            return taskConfigSchemeEntities[0];
        }
        return null;
    }

    @Override
    public void initDefaultScheme() {
        // The check and the insert run in one transaction, and nothing is created when a default
        // scheme already exists, so repeated calls leave a single default. Unlike
        // createOrUpdateTaskConfigSchemeEntity, no reminder job is registered here.
        transactionTemplate.execute(() -> {
            TaskSchemeEntity defaultScheme = getDefaultScheme();
            if (defaultScheme == null) {
                TaskSchemeEntity taskSchemeEntity = ao.create(TaskSchemeEntity.class);
                taskSchemeEntity.setDefaultScheme(1);
                taskSchemeEntity.setName("system");
                TaskConfigEntity defaultConfig = taskConfigService.createDefaultConfig();
                taskSchemeEntity.setTaskConfig(defaultConfig);
                taskSchemeEntity.save();
                defaultConfig.setSchemeId(taskSchemeEntity.getID());
                defaultConfig.save();
            }
            return Boolean.TRUE;
        });
    }

    /**
     * 通过任务配置方案获取方案所有的空间id
     */
    @Override
    public List<Long> getSpaceIdLimitByConfig(TaskConfigSchemeBean taskConfigSchemeBean) {
        // For the default scheme, the result is the complement: every space ID that no link row
        // covers. For example, with spaces 1, 2 and 3 where only space 2 is linked, the result is
        // [1, 3].
        if (taskConfigSchemeBean.getDefaultScheme() == 1) {
            // 默认方案，取反，即，没有在任何方案中的空间id，将会用系统默认方案
            // 获取所有方案
            TaskSchemeEntity[] allTaskConfigScheme = getAllTaskConfigScheme(false);
            // With no non-default schemes, or with no link rows, the default branch returns an
            // empty list.
            if (allTaskConfigScheme.length == 0) {
                return new ArrayList<>();
            }
            TaskSchemeSpaceEntity[] allSchemeSpaces = taskSchemeSpaceService.getAllSchemeSpaces();
            if (allSchemeSpaces.length != 0) {
                List<String> spaceKeys = Arrays.stream(allSchemeSpaces).map(TaskSchemeSpaceEntity::getSpaceKey).collect(Collectors.toList());
                // Link rows hold space keys, so the keys are resolved to space IDs before they are
                // compared with the IDs of all spaces.
                List<Long> allSchemeSpace = dsdSpaceManager.getSpaceByKeys(spaceKeys).stream().map(SpaceBean::getId).collect(Collectors.toList());
                // 获取所有空间
                List<Long> allSpaceId = spaceManager.getAllSpaces().stream().map(EntityObject::getId).collect(Collectors.toList());
                allSpaceId.removeIf(allSchemeSpace::contains);
                if (allSpaceId.size() == 0) {
                    return null;
                }
                return allSpaceId;
            } else {
                return new ArrayList<>();
            }
        } else {
            // For any other scheme, the IDs come straight from the space beans in the passed bean.
            return taskConfigSchemeBean.getSpaceBeans().stream().map(SpaceBean::getId).collect(Collectors.toList());
        }
    }

    /**
     * 通过任务配置方案获取方案 任务接收人
     */
    @Override
    public List<String> getReminderUsersByConfig(TaskConfigSchemeBean taskConfigSchemeBean) {
        // Recipient type 1 returns every user with Confluence access. Type 2 returns those users
        // minus the selected users and groups. Type 3 returns only the selected users and groups.
        // Any other value returns null.
        TaskRecipientBean taskRecipient = taskConfigSchemeBean.getTaskConfig().getTaskRecipient();
        if (taskRecipient.getRecipientType() == 1) {
            LOGGER.debug(">>> 任务经办人");
            return userAccessor.getUserNamesWithConfluenceAccess();
        } else if (taskRecipient.getRecipientType() == 2) {
            LOGGER.debug(">>> 任务经办人，除了");
            // The names are copied into a new list so that removeIf mutates the copy rather than
            // the list returned by userAccessor.
            List<String> userNames = new ArrayList<>(userAccessor.getUserNamesWithConfluenceAccess());
            LOGGER.debug(">>> 所有用户: " + userNames);
            List<String> excludeUsernames = dsdUserManager.getUsernameByUserKeyAndGroup(taskRecipient.getUserGroupsSelected());
            LOGGER.debug(">>> 要排除的用户: " + excludeUsernames);
            if (excludeUsernames.size() > 0) {
                userNames.removeIf(excludeUsernames::contains);
            }
            LOGGER.debug(">>> 排除后的 任务提醒 接收人列表: " + userNames);
            return userNames;
        } else if (taskRecipient.getRecipientType() == 3) {
            LOGGER.debug(">>> 仅以下任务经办人");
            return dsdUserManager.getUsernameByUserKeyAndGroup(taskRecipient.getUserGroupsSelected());
        }
        return null;
    }

    /**
     * 通过空间key获取任务配置方案
     */
    @Override
    public TaskSchemeEntity getTaskSchemeBySpaceKey(String spaceKey) {
        // If several link rows exist for one key, the first one found decides the scheme.
        Query query = Query.select().where(String.format("%s = ?", TaskSchemeSpaceEntity.COLUMN.SPACE_KEY), spaceKey);
        TaskSchemeSpaceEntity[] taskSchemeSpaceEntities = ao.find(TaskSchemeSpaceEntity.class, query);
        if (taskSchemeSpaceEntities.length > 0) {
            TaskSchemeSpaceEntity taskSchemeSpaceEntity = taskSchemeSpaceEntities[0];
            return ao.get(TaskSchemeEntity.class, taskSchemeSpaceEntity.getSchemeId());
        }

        // 空间没有关联到方案，获取默认方案
        return getDefaultScheme();
    }

    @Override
    public TaskConfigEntity updateTaskConfig(TaskConfigBean taskConfigBean) throws DsdException {
        TaskConfigEntity taskConfigEntity = taskConfigService.getTaskConfigEntity(taskConfigBean.getId());
        if (taskConfigEntity == null) {
            throw DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.DataExpired"));
        }
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();

        if (loggedInUser != null) {
            taskConfigEntity.setModifier(loggedInUser.getKey().getStringValue());
        }
        TaskSchemeEntity schemeEntity = getTaskConfigSchemeEntityById(taskConfigEntity.getSchemeId());
        // The owning scheme's last reminder time is cleared whenever its config is edited.
        schemeEntity.setLastReminderTime(null);
        schemeEntity.save();
        taskConfigEntity.setModifyDate(new Date());
        // The reminder, time and recipient beans are each stored as JSON text, the same format
        // that TaskConfigServiceImpl writes on create.
        taskConfigEntity.setTaskReminder(JSON.toJSONString(taskConfigBean.getTaskReminder()));
        taskConfigEntity.setReminderTime(JSON.toJSONString(taskConfigBean.getTaskReminderTime()));
        taskConfigEntity.setReminderRecipient(JSON.toJSONString(taskConfigBean.getTaskRecipient()));
        taskConfigEntity.save();

        // 更新任务调度
        schedulerUtils.addTaskJob(taskConfigEntity, true);

        taskConfigEntity = null;
        return taskConfigEntity;
    }
}
