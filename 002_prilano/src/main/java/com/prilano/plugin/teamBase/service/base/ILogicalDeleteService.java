/*
 * Declares logical-delete variants of deletion, listing, id lookup and paged querying for an
 * Active Objects entity type; the delete method takes any DeleteColumn entity rather than T.
 */
package com.prilano.plugin.teamBase.service.base;

import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;

import java.util.List;

import net.java.ao.Entity;
import net.java.ao.Query;

public interface ILogicalDeleteService<T extends Entity> {

    void deleteLogical(DeleteColumn entity);

    List<T> allLogical();

    T getLogical(int id);

    Page<T> queryLogical(Query query, PageRequest page);
}
