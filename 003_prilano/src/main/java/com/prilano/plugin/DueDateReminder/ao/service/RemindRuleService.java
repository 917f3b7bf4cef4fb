/*
 * Operations on reminder rules: listing all rules and the system rules, creating, updating and
 * deleting them, looking them up by one id or by an id string, seeding the initial data and
 * fetching the on-time rule.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.prilano.plugin.DueDateReminder.ao.RemindRuleEntity;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;

public interface RemindRuleService {

    RemindRuleEntity[] getRemindRuleEntity();

    RemindRuleEntity addRemindRule(RemindRuleBean bean, boolean type);

    RemindRuleEntity[] getExistRemindRule(RemindRuleBean bean);

    RemindRuleEntity[] getSystemRemindRule();

    void initRemindRuleData();

    RemindRuleEntity getRemindRuleById(int id);

    void deleteRemindRule(int id);

    RemindRuleEntity updateRemindRule(RemindRuleBean bean);

    RemindRuleEntity[] getRemindRuleByIds(String ids);

    RemindRuleEntity getRemindOnTimeEntity();
}
