/*
 * Active Objects row for TASK_CONFIG holding task reminder settings, a reminder time and the
 * recipients, all as unlimited-length strings, plus the id of the scheme the row belongs to.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TASK_CONFIG")
public interface TaskConfigEntity extends Entity, BaseConfig {

    public static enum COLUMN {
        ID, TASK_REMINDER, REMINDER_TIME, REMINDER_RECIPIENT, SCHEME_ID
    }

    public String getTaskReminder();

    @StringLength(StringLength.UNLIMITED)
    public void setTaskReminder(String json);

    public String getReminderTime();

    @StringLength(StringLength.UNLIMITED)
    public void setReminderTime(String time);

    public String getReminderRecipient();

    @StringLength(StringLength.UNLIMITED)
    public void setReminderRecipient(String recipient);

    /**
     * Plain Integer column, not an entity relationship, so the database does not enforce it as a
     * foreign key to TASK_CONFIG_SCHEME.
     */
    public Integer getSchemeId();

    public void setSchemeId(Integer id);
}
