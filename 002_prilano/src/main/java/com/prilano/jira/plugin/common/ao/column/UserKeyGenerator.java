/*
 * Supplies the logged-in user's key from DsdApp as a column value, falling back to an empty string
 * when getLoggedInUser returns null.
 */
package com.prilano.jira.plugin.common.ao.column;

import com.prilano.plugin.teamBase.util.DsdApp;

import java.util.Optional;

import net.java.ao.EntityManager;
import net.java.ao.ValueGenerator;

/**
 *
 * 获取用户的key来作为字段值
 */
public class UserKeyGenerator implements ValueGenerator<String> {
    @Override
    public String generateValue(EntityManager entityManager) {
        return Optional.ofNullable(DsdApp.getLoggedInUser()).map(e -> e.getKey()).orElse("");
    }
}
