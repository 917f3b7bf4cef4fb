/*
 * Active Objects row for TASK_CONFIG_SCHEME: a named scheme with a description, a linked task
 * config, a default-scheme marker and the time of its last reminder.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TASK_CONFIG_SCHEME")
public interface TaskSchemeEntity extends Entity, BaseConfig {

    public static enum COLUMN {
        ID, NAME, DESCRIPTION, DEFAULT_SCHEME, LAST_REMINDER_TIME
    }

    public String getName();

    public void setName(String name);

    @StringLength(value = StringLength.UNLIMITED)
    public String getDescription();

    public void setDescription(String description);

    /**
     * Because the accessor is typed as an entity, Active Objects stores this as a foreign-key
     * column that references TASK_CONFIG and loads the related row when it is read.
     */
    public TaskConfigEntity getTaskConfig();

    public void setTaskConfig(TaskConfigEntity taskConfig);

    /**
     * The column defaults to 0, so a scheme reads as non-default unless it is set otherwise.
     */
    @Default("0")
    public int getDefaultScheme();

    public void setDefaultScheme(int defaultScheme);

    public Date getLastReminderTime();

    public void setLastReminderTime(Date date);
}
