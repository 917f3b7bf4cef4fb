/*
 * Carries the details of one reminder for one page and one receiver, filled from a page and a
 * stored reminder configuration.
 */
package com.prilano.plugin.DueDateReminder.bean.black;

import com.atlassian.confluence.pages.AbstractPage;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

/**
 * @ Title ReminderOption
 */

@XmlAccessorType
public class ReminderOption {

    @Getter
    @Setter
    String pageTitle;
    @Getter
    @Setter
    int contentConfigId;
    @Getter
    @Setter
    String remindDate;
    @Getter
    @Setter
    String remindRemarks;
    @Getter
    @Setter
    String dateColumn;        //对应列
    @Getter
    @Setter
    String receiverUserKey;

    /**
     * Leaves contentConfigId at 0 and every other field null until the setters fill them.
     */
    public ReminderOption() {}

    /**
     * Dereferences both the page and the entity, so a null for either throws; dateColumn is copied
     * from the entity's page targets.
     */
    public ReminderOption(AbstractPage abstractPage, ContentConfigEntity reminderInfo, String userKey) {
        this.contentConfigId = reminderInfo.getID();
        this.pageTitle = abstractPage.getTitle();
        this.dateColumn = reminderInfo.getPageTargets();
        this.remindDate = reminderInfo.getRemindDate();
        this.remindRemarks = reminderInfo.getRemarks();
        this.receiverUserKey = userKey;
    }
}
