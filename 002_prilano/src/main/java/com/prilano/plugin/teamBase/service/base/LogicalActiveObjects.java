/*
 * Passes calls straight through to ActiveObjects, except that the *Logical finders add a DELETED =
 * false condition to the query before searching; getLogical builds on findLogical.
 */
package com.prilano.plugin.teamBase.service.base;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;

/**
 * ActiveObjects 的封装: *Logical 方法只读取未逻辑删除(DELETED = false)的记录
 */
public class LogicalActiveObjects {

    private final ActiveObjects ao;

    public LogicalActiveObjects(ActiveObjects ao) {
        this.ao = ao;
    }

    public <E extends Entity> E[] findLogical(Class<E> type, Query query) {
        // The given Query is changed in place, so passing the same Query again adds the condition
        // a second time; give each call a new Query.
        String where = query.getWhereClause();
        if (where == null || where.trim().isEmpty()) {
            query.setWhereClause(DeleteColumn.COLUMN.DELETED + " = ?");
            query.setWhereParams(new Object[]{false});
        } else {
            // The old clause is wrapped in parentheses so that an OR inside it stays grouped:
            // "NAME = ? OR NAME = ?" with [a, b] becomes "(NAME = ? OR NAME = ?) AND DELETED = ?"
            // with [a, b, false].
            query.setWhereClause("(" + where + ") AND " + DeleteColumn.COLUMN.DELETED + " = ?");
            query.setWhereParams(ArrayUtils.add(query.getWhereParams(), false));
        }
        return ao.find(type, query);
    }

    public <E extends Entity> E[] findLogical(Class<E> type) {
        return findLogical(type, Query.select());
    }

    public <E extends Entity> E getLogical(Class<E> type, int id) {
        E[] entities = findLogical(type, Query.select().where("ID = ?", id));
        // null when no undeleted row has this id.
        return entities.length > 0 ? entities[0] : null;
    }

    public <E extends Entity> E get(Class<E> type, int id) {
        return ao.get(type, id);
    }

    public <E extends Entity> E[] find(Class<E> type, Query query) {
        return ao.find(type, query);
    }

    public <E extends Entity> E[] find(Class<E> type) {
        return ao.find(type);
    }

    public <E extends Entity> E create(Class<E> type, DBParam... params) {
        return ao.create(type, params);
    }

    public void delete(RawEntity<?>... entities) {
        ao.delete(entities);
    }
}
