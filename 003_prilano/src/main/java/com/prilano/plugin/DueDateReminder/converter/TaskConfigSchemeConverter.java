/*
 * Turns stored task scheme entities into beans for the reminder pages. toBean looks up the
 * scheme's space links through a TaskSchemeSpaceService fetched from DsdApp on each call, then
 * converts the task config with TaskConfigConverter and the creator with ConfluenceUserConverter;
 * toBeanList applies toBean to each entity in order.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeSpaceEntity;
import com.prilano.plugin.DueDateReminder.ao.service.TaskSchemeSpaceService;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigSchemeBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TaskConfigSchemeConverter {

    /**
     * The scheme with its task config, the keys of its spaces and its creator; null for null.
     */
    public static TaskConfigSchemeBean toBean(TaskSchemeEntity taskSchemeEntity) {
        if (taskSchemeEntity == null) {
            return null;
        }
        // Fetched on every call, so converting a list queries the scheme-space links once per
        // scheme.
        TaskSchemeSpaceService taskSchemeSpaceService = DsdApp.getBean(TaskSchemeSpaceService.class);
        List<String> spaces = Arrays.stream(taskSchemeSpaceService.getSchemeSpacesBySchemeId(taskSchemeEntity.getID()))
                .map(TaskSchemeSpaceEntity::getSpaceKey).collect(Collectors.toList());
        TaskConfigSchemeBean bean = new TaskConfigSchemeBean(taskSchemeEntity.getID(), taskSchemeEntity.getName(),
                taskSchemeEntity.getDescription(), TaskConfigConverter.convertBean(taskSchemeEntity.getTaskConfig()),
                taskSchemeEntity.getDefaultScheme(), spaces, taskSchemeEntity.getLastReminderTime(),
                taskSchemeEntity.getCreator());
        // Overwrites the creator set by the constructor with the bean built by
        // ConfluenceUserConverter.
        bean.setCreator(ConfluenceUserConverter.toBean(taskSchemeEntity.getCreator()));
        return bean;
    }

    /**
     * Keeps input order; a null element yields a null entry, and a null array throws
     * NullPointerException.
     */
    public static List<TaskConfigSchemeBean> toBeanList(TaskSchemeEntity[] taskSchemeEntities) {
        List<TaskConfigSchemeBean> list = new ArrayList<>();
        for (TaskSchemeEntity taskSchemeEntity : taskSchemeEntities) {
            list.add(toBean(taskSchemeEntity));
        }
        return list;
    }
}
