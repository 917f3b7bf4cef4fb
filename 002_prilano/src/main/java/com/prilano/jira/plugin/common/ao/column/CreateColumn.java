/*
 * Adds creator and creation-time columns to an ActiveObjects entity. The @Generator annotations
 * let AO fill them on create with the current user's key and the current time.
 */
package com.prilano.jira.plugin.common.ao.column;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Generator;
import net.java.ao.Polymorphic;

/**
 * @创建人
 * @创建时间
 */
@Polymorphic
public interface CreateColumn extends Entity {

    @Generator(UserKeyGenerator.class)
    public String getCreator();

    public void setCreator(String creator);

    @Generator(DateGenerator.class)
    public Date getCreateTime();

    public void setCreateTime(Date createTime);

    public static enum COLUMN {
        CREATE_TIME,
        CREATOR
    }
}
