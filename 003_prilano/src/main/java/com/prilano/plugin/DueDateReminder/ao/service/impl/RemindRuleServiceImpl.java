/*
 * Stores and reads reminder rules through Active Objects, where type-0 rules are visible to every
 * user and other rules belong to the user whose key is stored as creator. Adds, system-rule
 * lookups, id-list lookups and the on-time lookup run inside the transaction template, while the
 * remaining reads, delete and update call Active Objects directly. Delete and update act only when
 * the logged-in user's key equals the rule's creator. initRemindRuleData seeds one type-0 rule
 * with advance value 0 when no type-0 rule exists, and that rule matches the query in
 * getRemindOnTimeEntity.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.RemindRuleEntity;
import com.prilano.plugin.DueDateReminder.ao.service.RemindRuleService;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;
import com.prilano.plugin.DueDateReminder.converter.RemindRuleConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import lombok.RequiredArgsConstructor;

import net.java.ao.Query;

/**
 * 提醒规则服务类
 **/
@RequiredArgsConstructor
public class RemindRuleServiceImpl implements RemindRuleService {
    private final ActiveObjects ao;

    private final TransactionTemplate transactionTemplate;

    @Override
    public RemindRuleEntity[] getRemindRuleEntity() {
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        // Returns the user's own rules plus all type-0 rules in one array; the logged-in user is
        // dereferenced without a check, so a user must be present.
        Query query = Query.select()
                .where(String.format("%s = ? or %s = ?", RemindRuleEntity.COLUMN.CREATOR, RemindRuleEntity.COLUMN.TYPE),
                        loggedInUser.getKey().getStringValue(), 0);
        RemindRuleEntity[] remindRuleEntities = ao.find(RemindRuleEntity.class, query);
        return remindRuleEntities;
    }

    @Override
    public RemindRuleEntity addRemindRule(RemindRuleBean remindRuleBean, boolean isVerify) {
        // The duplicate lookup and the insert run in the same transaction callback, and the
        // callback's return value becomes this method's result.
        return transactionTemplate.execute(() -> {
            RemindRuleEntity[] remindRuleEntities = null;
            // With isVerify false the array stays null, so a new row is always created.
            if (isVerify) {
                remindRuleEntities = getExistRemindRule(remindRuleBean);
            }
            if (remindRuleEntities == null || remindRuleEntities.length == 0) {
                RemindRuleEntity remindRuleEntity = ao.create(RemindRuleEntity.class);
                remindRuleEntity.setAdvanceRemind(remindRuleBean.getAdvanceRemind());
                remindRuleEntity.setAdvanceRemindType(remindRuleBean.getAdvanceRemindType());
                remindRuleEntity.setAppointedDay(remindRuleBean.getAppointedDay());
                remindRuleEntity.setEnableRepeat(remindRuleBean.getEnableRepeat());
                remindRuleEntity.setApartTime(remindRuleBean.getApartTime());
                remindRuleEntity.setCreator(remindRuleBean.getCreator());
                remindRuleEntity.setCreateDate(remindRuleBean.getCreateDate());
                remindRuleEntity.setType(remindRuleBean.getType());
                remindRuleEntity.save();
                return remindRuleEntity;
            }
            // When matches exist nothing is inserted and the first match is returned; with several
            // stored duplicates, which one comes first depends on query order.
            return remindRuleEntities[0];
        });
    }

    @Override
    public RemindRuleEntity[] getExistRemindRule(RemindRuleBean remindRuleBean) {
        //判断提醒规则是否存在，防止重复插入
        Query query = Query.select().where(String.format("%s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?",
                RemindRuleEntity.COLUMN.ADVANCE_REMIND, RemindRuleEntity.COLUMN.ADVANCE_REMIND_TYPE,
                RemindRuleEntity.COLUMN.APPOINTED_DAY, RemindRuleEntity.COLUMN.ENABLE_REPEAT, RemindRuleEntity.COLUMN.APART_TIME,
                RemindRuleEntity.COLUMN.CREATOR, RemindRuleEntity.COLUMN.TYPE),
                remindRuleBean.getAdvanceRemind(), remindRuleBean.getAdvanceRemindType(), remindRuleBean.getAppointedDay(),
                remindRuleBean.getEnableRepeat(), remindRuleBean.getApartTime(), remindRuleBean.getCreator(), remindRuleBean.getType()
        );
        RemindRuleEntity[] remindRuleEntities = ao.find(RemindRuleEntity.class, query);
        return remindRuleEntities;
    }

    @Override
    public RemindRuleEntity[] getSystemRemindRule() {
        return transactionTemplate.execute(() -> {
            // Type 0 is the value this class uses for rules shared by all users.
            Query query = Query.select().where(String.format("%s = ?", RemindRuleEntity.COLUMN.TYPE), 0);
            return ao.find(RemindRuleEntity.class, query);
        });
    }


    @Override
    public void initRemindRuleData() {
        RemindRuleEntity[] systemRemindRule = getSystemRemindRule();
        // Seeding happens only when the type-0 lookup is empty, so calling this again does not add
        // a second system rule.
        if (systemRemindRule.length == 0) {
            RemindRuleBean remindRuleBean = new RemindRuleBean();
            remindRuleBean.setAdvanceRemind(0);
            remindRuleBean.setType(0);
            // With a null creator, the equals check in delete and update is false for any user
            // key, so this seeded rule cannot be changed or removed through those methods.
            remindRuleBean.setCreator(null);
            // Verification is skipped because the type-0 lookup above already found no system
            // rule; fields not set here keep the bean's defaults.
            addRemindRule(remindRuleBean, false);
        }
    }

    @Override
    public RemindRuleEntity getRemindRuleById(int id) {
        Query query = Query.select().where(String.format("%s = ?", RemindRuleEntity.COLUMN.ID), id);
        RemindRuleEntity[] remindRuleEntities = ao.find(RemindRuleEntity.class, query);
        // Yields null when no row has the id, which delete and update check before use.
        if (remindRuleEntities.length > 0) {
            return remindRuleEntities[0];
        }
        return null;
    }

    @Override
    public void deleteRemindRule(int id) {
        RemindRuleEntity remindRuleEntity = getRemindRuleById(id);
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        // A missing rule or a different creator makes this a silent no-op with no error.
        if (remindRuleEntity != null && loggedInUser.getKey().getStringValue().equals(remindRuleEntity.getCreator())) {
            ao.delete(remindRuleEntity);
        }
    }

    @Override
    public RemindRuleEntity updateRemindRule(RemindRuleBean remindRuleBean) {
        RemindRuleEntity remindRuleEntity = getRemindRuleById(remindRuleBean.getId());
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        if (remindRuleEntity != null && loggedInUser.getKey().getStringValue().equals(remindRuleEntity.getCreator())) {
            // The converter copies the bean's values onto the entity, and the modifier and modify
            // date are stamped afterwards.
            RemindRuleConverter.convertEntity(remindRuleEntity, remindRuleBean);
            remindRuleEntity.setModifier(DsdApp.getLoggedInUser().getKey().getStringValue());
            remindRuleEntity.setModifyDate(new Date());
            remindRuleEntity.save();
        }

        // Returns null for an unknown id and the unchanged entity when the creator check fails, so
        // the return value alone does not show whether an update happened.
        return remindRuleEntity;
    }

    @Override
    public RemindRuleEntity[] getRemindRuleByIds(String ids) {
        return transactionTemplate.execute(() -> {
            // 只接受数字id，并以占位符绑定
            List<Object> idParams = new ArrayList<>();
            StringJoiner placeholders = new StringJoiner(",");
            if (ids != null) {
                // Example: "3, x,7" yields parameters 3 and 7 and placeholders "?,?", giving the
                // condition ID in (?,?); blank or non-numeric pieces are dropped.
                for (String id : ids.split(",")) {
                    try {
                        idParams.add(Integer.parseInt(id.trim()));
                        placeholders.add("?");
                    } catch (NumberFormatException ignored) {
                        // 跳过非数字id
                    }
                }
            }
            if (idParams.isEmpty()) {
                // Returning early for null input or no numeric ids avoids building an empty "in
                // ()" condition.
                return new RemindRuleEntity[0];
            }
            Query query = Query.select().where(String.format("%s in (%s)", RemindRuleEntity.COLUMN.ID, placeholders), idParams.toArray());
            RemindRuleEntity[] remindRuleEntities = ao.find(RemindRuleEntity.class, query);
            return remindRuleEntities;
        });
    }

    /**
     * 查询按期提醒的entity
     */
    @Override
    public RemindRuleEntity getRemindOnTimeEntity() {
        return transactionTemplate.execute(() -> {
            // Picks the type-0 rule with advance value 0, returning the first match or null when
            // there is none.
            Query query = Query.select()
                    .where(String.format("%s = ? AND %s = ?", RemindRuleEntity.COLUMN.TYPE, RemindRuleEntity.COLUMN.ADVANCE_REMIND),
                            0, 0
                    );
            RemindRuleEntity[] remindRuleEntities = ao.find(RemindRuleEntity.class, query);
            if (remindRuleEntities.length > 0) {
                return remindRuleEntities[0];
            }

            return null;
        });
    }
}
