package com.prilano.jira.plugin.common.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;

import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * AO操作接口，此接口默认所有的方法都不为逻辑删除
 * <p>
 * 基于Active Object的封装
 */
@Transactional
public interface IDaoService<T extends Entity> {

    /**
     * 根据id获取对象
     *
     * @param id id
     * @return 返回相关的对象
     */
    public T get(int id);


    /**
     * @param id 删除对应id的字段
     */
    public void delete(int id);

    /**
     * @param entity 删除对象
     */
    public void delete(T entity);

    /**
     * @return 获取所有对象
     */
    public List<T> all();

    /**
     * 分页查询
     *
     * @param query       查询信息
     * @param pageRequest 分页信息
     * @return 分页结果
     */
    public Page<T> query(Query query, PageRequest pageRequest);


    /**
     * 保存实例,map可以参考{@link net.java.ao.Entity} 中的方法来配置对应的属性
     *
     * @param dataMap 保存的数据
     * @return 返回新增的对象
     */
    public T create(Map<String, Object> dataMap);

    /**
     * 获取新建的实例对象
     *
     * @param dbParams 保存的对象参数，传入键值对即可
     * @return 返回原生态对象
     */
    public T create(DBParam... dbParams);

    /**
     * 更新一个实例
     *
     * @param target 需要更新的对象
     * @param id
     */
    public void update(Entity target, Object id);


    /**
     * 更新对象并且保存
     *
     * @param realEntity 对应的逻辑对象
     */
    public void updateAndSave(Entity realEntity, Object id);
}
