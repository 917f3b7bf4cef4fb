/*
 * Manages links between task schemes and spaces: listing them, finding them by scheme id or space
 * keys, adding them, linking and unlinking spaces, and deleting them by scheme id or space key.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeSpaceEntity;
import com.prilano.plugin.DueDateReminder.bean.task.TaskSchemeSpaceBean;

import java.util.List;

public interface TaskSchemeSpaceService {
    TaskSchemeSpaceEntity[] getAllSchemeSpaces();

    TaskSchemeSpaceEntity[] getSchemeSpacesBySchemeId(Integer schemeId);

    @Transactional
    void associativeSpace(TaskSchemeSpaceBean taskSchemeSpaceBean);

    void disassociateSpace(TaskSchemeSpaceBean spaceBean);

    TaskSchemeSpaceEntity[] getSchemeSpacesBySpaceKeys(List<String> spaceKeys);

    TaskSchemeSpaceEntity addTaskSchemeSpace(Integer schemeId, String spaceKey);

    void deleteTaskScheme(Integer id);

    void deleteSchemeSpaceBySpaceKey(String spaceKey);
}
