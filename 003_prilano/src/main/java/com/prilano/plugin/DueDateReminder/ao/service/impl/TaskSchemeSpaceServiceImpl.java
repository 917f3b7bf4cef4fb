/*
 * Maintains the link rows that tie space keys to scheme IDs. Each row holds one scheme ID and one
 * space key, along with a creation date and creator. associativeSpace moves a set of spaces onto
 * one scheme by first deleting every existing link for those keys and then inserting fresh ones.
 * Lookups by scheme, by key or over all rows feed the scheme service's space and default-scheme
 * resolution.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeSpaceEntity;
import com.prilano.plugin.DueDateReminder.ao.service.TaskSchemeSpaceService;
import com.prilano.plugin.DueDateReminder.bean.task.TaskSchemeSpaceBean;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

import net.java.ao.Query;

/**
 * Lombok generates the constructor that receives the ActiveObjects service.
 */
@RequiredArgsConstructor
public class TaskSchemeSpaceServiceImpl implements TaskSchemeSpaceService {

    private final ActiveObjects ao;

    /**
     * 获取所有的关联数据
     */
    @Override
    public TaskSchemeSpaceEntity[] getAllSchemeSpaces() {
        return ao.find(TaskSchemeSpaceEntity.class);
    }

    /**
     * 根据方案ID获取配置方案对应的空间
     */
    @Override
    public TaskSchemeSpaceEntity[] getSchemeSpacesBySchemeId(Integer schemeId) {
        // Links are returned newest first.
        Query query = Query.select().where(
                String.format("%s = ?", TaskSchemeSpaceEntity.COLUMN.SCHEME_ID), schemeId
        ).order("CREATE_DATE DESC");
        return ao.find(TaskSchemeSpaceEntity.class, query);
    }

    /**
     * 关联
     */
    @Override
    public void associativeSpace(TaskSchemeSpaceBean taskSchemeSpaceBean) {
        // Existing links for these keys are deleted whatever scheme they point to, so afterwards
        // each listed space links only to the bean's scheme. For example, if space "A" was linked
        // to scheme 2 and the bean targets scheme 5, "A" ends up linked to scheme 5 alone.
        TaskSchemeSpaceEntity[] schemeSpacesBySpaceKeys = getSchemeSpacesBySpaceKeys(taskSchemeSpaceBean.getSpaces());
        for (TaskSchemeSpaceEntity schemeSpaceEntity : schemeSpacesBySpaceKeys) {
            ao.delete(schemeSpaceEntity);
        }
        System.out.println("走到这了");
        // One row is inserted per listed key, so a key repeated in the list gets repeated link
        // rows.
        for (String spaceKey: taskSchemeSpaceBean.getSpaces()) {
            addTaskSchemeSpace(taskSchemeSpaceBean.getId(), spaceKey);
        }

    }

    @Override
    public void disassociateSpace(TaskSchemeSpaceBean taskSchemeSpaceBean) {
        // Links are removed by key alone, without checking that they belong to the bean's scheme
        // ID.
        TaskSchemeSpaceEntity[] taskSchemeSpaceEntities = getSchemeSpacesBySpaceKeys(taskSchemeSpaceBean.getSpaces());
        for (TaskSchemeSpaceEntity taskSchemeSpaceEntity : taskSchemeSpaceEntities) {
            ao.delete(taskSchemeSpaceEntity);
        }
    }


    /**
     * 根据空间Key获取配置方案对应的空间
     *
     * @param spaces 空间key
     */
    @Override
    public TaskSchemeSpaceEntity[] getSchemeSpacesBySpaceKeys(List<String> spaces) {
        // A null or empty list returns an empty array without querying, which avoids building the
        // clause "in ()".
        if (spaces == null || spaces.isEmpty()) {
            return new TaskSchemeSpaceEntity[0];
        }
        // One placeholder is built per key, so three keys give "?,?,?", and the keys themselves
        // are bound as parameters.
        String placeholders = String.join(",", Collections.nCopies(spaces.size(), "?"));

        Query query = Query.select().where(String.format("%s in (%s)", TaskSchemeSpaceEntity.COLUMN.SPACE_KEY, placeholders), spaces.toArray());
        return ao.find(TaskSchemeSpaceEntity.class, query);
    }

    /**
     * 添加空间和配置方案之间的关联关系
     */
    @Override
    public TaskSchemeSpaceEntity addTaskSchemeSpace(Integer schemeId, String spaceKey) {
        // The creation date is always set, and the creator only when a user is logged in.
        TaskSchemeSpaceEntity taskSchemeSpaceEntity = ao.create(TaskSchemeSpaceEntity.class);
        taskSchemeSpaceEntity.setSchemeId(schemeId);
        taskSchemeSpaceEntity.setSpaceKey(spaceKey);
        taskSchemeSpaceEntity.setCreateDate(new Date());
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        if (loggedInUser != null) {
            taskSchemeSpaceEntity.setCreator(loggedInUser.getKey().getStringValue());
        }
        taskSchemeSpaceEntity.save();
        return taskSchemeSpaceEntity;
    }

    @Override
    public void deleteTaskScheme(Integer id) {
        // The ID here is the link row's own ID, not a scheme ID.
        TaskSchemeSpaceEntity taskSchemeSpaceEntity = ao.get(TaskSchemeSpaceEntity.class, id);
        ao.delete(taskSchemeSpaceEntity);
    }

    @Override
    public void deleteSchemeSpaceBySpaceKey(String spaceKey) {
        // Every link for the key is deleted, so duplicate rows for one space are removed together.
        Query query = Query.select().where(
                String.format("%s = ?", TaskSchemeSpaceEntity.COLUMN.SPACE_KEY), spaceKey
        );
        TaskSchemeSpaceEntity[] taskSchemeSpaceEntities = ao.find(TaskSchemeSpaceEntity.class, query);
        for (TaskSchemeSpaceEntity taskSchemeSpaceEntity : taskSchemeSpaceEntities) {
            ao.delete(taskSchemeSpaceEntity);
        }
    }
}
