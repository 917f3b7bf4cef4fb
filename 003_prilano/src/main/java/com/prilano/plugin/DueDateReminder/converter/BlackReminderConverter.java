/*
 * Copies only the ID and type of a BlackReminderEntity into a new ViewBlackReminderBean. No other
 * entity field reaches the bean, and a null entity throws NullPointerException at the first
 * getter.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.prilano.plugin.DueDateReminder.ao.BlackReminderEntity;
import com.prilano.plugin.DueDateReminder.bean.black.ViewBlackReminderBean;

public class BlackReminderConverter {

    public static ViewBlackReminderBean toBean(BlackReminderEntity blackReminderEntity) {
        ViewBlackReminderBean viewBlackReminderBean = new ViewBlackReminderBean();
        viewBlackReminderBean.setId(blackReminderEntity.getID());
        viewBlackReminderBean.setType(blackReminderEntity.getType());
        return viewBlackReminderBean;
    }
}
