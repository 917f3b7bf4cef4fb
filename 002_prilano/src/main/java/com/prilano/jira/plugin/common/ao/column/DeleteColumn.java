/*
 * Adds a deleted flag that defaults to false, so a new row counts as not deleted until
 * setDeleted(true) is called.
 */
package com.prilano.jira.plugin.common.ao.column;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;
import net.java.ao.schema.Default;

/**
 * @是否删除字段
 */
@Polymorphic
public interface DeleteColumn extends Entity {

    /**
     * 逻辑删除字段
     */
    @Default("false")
    public boolean isDeleted();

    public void setDeleted(boolean deleted);
    
    public static enum COLUMN{
        DELETED
    }
}
