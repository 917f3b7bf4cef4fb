/*
 * Copies remind rules between RemindRuleEntity and RemindRuleBean in both directions.
 * convertEntity writes the five rule settings from a bean onto a given entity. convert2Bean copies
 * every field into a new bean and grants edit permission to the rule's creator. convert2BeanList
 * applies convert2Bean to each element of an array.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.atlassian.confluence.user.ConfluenceUser;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.RemindRuleEntity;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;

import java.util.ArrayList;
import java.util.List;

public class RemindRuleConverter {

    /**
     * Sets the fields on the entity it is given and returns that same object. The ID, type,
     * creator and audit fields are left as they were, and the shown code makes no save call.
     */
    public static RemindRuleEntity convertEntity(RemindRuleEntity remindRuleEntity, RemindRuleBean remindRuleBean) {
        remindRuleEntity.setAdvanceRemind(remindRuleBean.getAdvanceRemind());
        remindRuleEntity.setAdvanceRemindType(remindRuleBean.getAdvanceRemindType());
        remindRuleEntity.setEnableRepeat(remindRuleBean.getEnableRepeat());
        remindRuleEntity.setApartTime(remindRuleBean.getApartTime());
        remindRuleEntity.setAppointedDay(remindRuleBean.getAppointedDay());
        return remindRuleEntity;
    }

    /**
     * The permission is set only in the creator case. For everyone else it keeps whatever value a
     * new RemindRuleBean starts with.
     */
    public static RemindRuleBean convert2Bean(RemindRuleEntity remindRuleEntity) {
        RemindRuleBean remindRuleBean = new RemindRuleBean();
        remindRuleBean.setId(remindRuleEntity.getID());
        remindRuleBean.setAdvanceRemind(remindRuleEntity.getAdvanceRemind());
        remindRuleBean.setAdvanceRemindType(remindRuleEntity.getAdvanceRemindType());
        remindRuleBean.setAppointedDay(remindRuleEntity.getAppointedDay());
        remindRuleBean.setEnableRepeat(remindRuleEntity.getEnableRepeat());
        remindRuleBean.setApartTime(remindRuleEntity.getApartTime());
        remindRuleBean.setType(remindRuleEntity.getType());

        remindRuleBean.setCreator(remindRuleEntity.getCreator());
        remindRuleBean.setCreateDate(remindRuleEntity.getCreateDate());
        remindRuleBean.setModifier(remindRuleEntity.getModifier());
        remindRuleBean.setModifyDate(remindRuleEntity.getModifyDate());

        // The logged-in user is looked up again for each bean, so converting a list looks the user
        // up once per element.
        ConfluenceUser user = DsdApp.getLoggedInUser();

        // the creator of the rule gets edit permission
        if(user != null && user.getKey().getStringValue().equals(remindRuleEntity.getCreator())) {
            remindRuleBean.setPermission(1);
        }

        return remindRuleBean;
    }

    /**
     * The list follows the array's order, and an empty array gives an empty list.
     */
    public static List<RemindRuleBean> convert2BeanList(RemindRuleEntity[] remindRuleEntities) {
        List<RemindRuleBean> remindRuleBeanList = new ArrayList<>();
        for (RemindRuleEntity remindRuleEntity : remindRuleEntities) {
            remindRuleBeanList.add(convert2Bean(remindRuleEntity));
        }

        return remindRuleBeanList;
    }

}
