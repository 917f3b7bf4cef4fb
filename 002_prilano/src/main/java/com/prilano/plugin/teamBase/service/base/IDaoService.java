/*
 * Declares the generic data-access contract for an Active Objects entity type: lookup and deletion
 * by integer id or by instance, listing all rows, paged querying with a Query plus PageRequest,
 * and creation from a column map or DBParam values.
 */
package com.prilano.plugin.teamBase.service.base;

import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;

import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

public interface IDaoService<T extends Entity> {

    /**
     * 根据id获取
     */
    T get(int id);

    /**
     * 根据id删除
     */
    void delete(int id);

    /**
     * 通过对象删除
     */
    void delete(T entity);

    List<T> all();

    Page<T> query(Query query, PageRequest page);

    T create(Map<String, Object> columns);

    T create(DBParam... dbParams);

    void update(Entity entity,Object value);

    void updateAndSave(Entity entity,Object value);
}
