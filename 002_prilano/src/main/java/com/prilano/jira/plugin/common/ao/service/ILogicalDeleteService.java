/*
 * Declares the logical-delete counterparts of delete, all, get and query, by entity or id, with
 * paging through Jira's PageRequest and Page.
 */
package com.prilano.jira.plugin.common.ao.service;

import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;

import java.util.List;

import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * 逻辑删除操作接口
 */
public interface ILogicalDeleteService<T extends Entity> {


    public void deleteLogical(T t);

    public void deleteLogical(int id);

    public List<T> allLogical();

    public T getLogical(int id);

    public Page<T> queryLogical(Query query, PageRequest pageRequest);
}
