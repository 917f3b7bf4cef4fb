/*
 * Links each row to one UserEntity; the enum names that link column USER_ID.
 */
package com.prilano.jira.plugin.common.ao.entity;

import net.java.ao.Entity;

public interface ProductEntity extends Entity {

    UserEntity getUser();
    
    static enum COLUMN{
        USER_ID,ID
    }
}
