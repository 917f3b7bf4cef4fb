/*
 * Active Objects entity for a user record, with name, address and age accessors, plus the id from
 * Entity and the columns from the shared base and delete interfaces.
 */
package com.prilano.jira.plugin.common.ao.entity;

import com.prilano.jira.plugin.common.ao.column.BaseColumn;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

import net.java.ao.Entity;

public interface UserEntity extends Entity, BaseColumn, DeleteColumn {

    String getName();

    void setName(String name);

    String getAddress();

    void setAddress(String address);

    Integer getAge();

    void setAge(Integer age);

    static enum COLUMN {
        ADDRESS, NAME, AGE
        , ID, MODIFIER, CREATOR, CREATE_TIME, MODIFY_TIME // 继承过来的
    }
}
