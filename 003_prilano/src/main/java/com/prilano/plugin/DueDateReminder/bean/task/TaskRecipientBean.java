/*
 * Carries who receives reminders: a numeric recipient type plus the selected users and groups,
 * with Lombok-generated accessors and an empty constructor for building before setting fields.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType
public class TaskRecipientBean {
    private int recipientType;
    private UserGroupBean userGroupsSelected;

    public TaskRecipientBean() {
    }

    public TaskRecipientBean(int recipientType, UserGroupBean userGroupsSelected) {
        this.recipientType = recipientType;
        this.userGroupsSelected = userGroupsSelected;
    }
}
