/*
 * Supplies UserService through BaseService, which receives the ActiveObjects instance. This class
 * adds no logic beyond fixing the entity type to UserEntity.
 */
package com.prilano.jira.plugin.common.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.prilano.jira.plugin.common.ao.entity.UserEntity;
import com.prilano.plugin.teamBase.service.base.BaseService;
import com.prilano.jira.plugin.common.ao.service.UserService;

public class UserServiceImpl extends BaseService<UserEntity> implements UserService {

    public UserServiceImpl(ActiveObjects ao) {
        super(ao);
    }

}
