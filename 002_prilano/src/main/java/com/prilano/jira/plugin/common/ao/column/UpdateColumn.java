/*
 * Adds modifier and modify-time columns. Unlike CreateColumn these carry no @Generator, so code
 * that updates an entity must set them itself.
 */
package com.prilano.jira.plugin.common.ao.column;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;

/**
 * @修改人和修改时间
 */
@Polymorphic
public interface UpdateColumn extends Entity {

    public String getModifier();

    public void setModifier(String modifier);

    public Date getModifyTime();

    public void setModifyTime(Date modifyTime);

    public static enum COLUMN {
        MODIFIER,
        MODIFY_TIME
    }
}
