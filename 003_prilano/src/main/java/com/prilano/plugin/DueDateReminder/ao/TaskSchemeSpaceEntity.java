/*
 * Active Objects row for TASK_SCHEME_SPACE linking one space key to a task scheme id. Entity
 * supplies the ID column, which the COLUMN constants leave out.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("TASK_SCHEME_SPACE")
public interface TaskSchemeSpaceEntity extends Entity, BaseConfig {

    public static enum COLUMN {
        SPACE_KEY,SCHEME_ID
    }

    public String getSpaceKey();

    public void setSpaceKey(String key);

    public Integer getSchemeId();

    public void setSchemeId(Integer id);

}
