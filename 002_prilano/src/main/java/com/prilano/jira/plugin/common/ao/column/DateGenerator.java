/*
 * Supplies the current time as a generated column value; the EntityManager argument is not used.
 */
package com.prilano.jira.plugin.common.ao.column;

import java.util.Date;

import net.java.ao.EntityManager;
import net.java.ao.ValueGenerator;

/**
 *
 * 时间值生成器
 */
public class DateGenerator implements ValueGenerator<Date> {
    @Override
    public Date generateValue(EntityManager entityManager) {
        return new Date();
    }
}
