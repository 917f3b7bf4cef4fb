/*
 * Joins the plain and logical-delete operation sets for UserEntity into one interface.
 */
package com.prilano.jira.plugin.common.ao.service;

import com.prilano.jira.plugin.common.ao.entity.UserEntity;

public interface UserService extends IDaoService<UserEntity>, ILogicalDeleteService<UserEntity> {
    
}
