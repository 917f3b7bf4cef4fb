/*
 * Generic ActiveObjects data access for one entity type: the constructor reads that type from the
 * subclass's BaseService<T> declaration, and the methods pass it to a LogicalActiveObjects
 * wrapper. Plain finders see every row; the *Logical finders see only rows not flagged deleted,
 * and deleteLogical sets that flag instead of removing the row. Paged queries load every matching
 * row and cut the page in memory with PageHelper.
 */
package com.prilano.plugin.teamBase.service.base;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;
import com.prilano.jira.plugin.common.ao.column.DeleteColumn;
import com.prilano.plugin.teamBase.util.PageHelper;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * AO 操作的基础实现, T 的类型取自子类的泛型参数
 */
public abstract class BaseService<T extends Entity> implements IDaoService<T>, ILogicalDeleteService<T> {

    protected final LogicalActiveObjects ao;

    private final Class<T> entityType;

    @SuppressWarnings("unchecked")
    public BaseService(ActiveObjects ao) {
        this.ao = new LogicalActiveObjects(ao);
        Class<?> c = getClass();
        // Climbs until it finds the class declared as extends BaseService<X>, so a subclass
        // declared with BaseService<WiseTeamEntity> gets WiseTeamEntity. A subclass using
        // BaseService raw climbs to Object, whose superclass is null, and then fails with
        // NullPointerException.
        while (!(c.getGenericSuperclass() instanceof ParameterizedType)
                || ((ParameterizedType) c.getGenericSuperclass()).getRawType() != BaseService.class) {
            c = c.getSuperclass();
        }
        // T must be bound to a concrete class; a type variable fails the cast to Class.
        Type type = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
        this.entityType = (Class<T>) type;
    }

    @Override
    public T get(int id) {
        return ao.get(entityType, id);
    }

    @Override
    public void delete(int id) {
        ao.delete(get(id));
    }

    @Override
    public void delete(T entity) {
        ao.delete(entity);
    }

    @Override
    public List<T> all() {
        return Arrays.asList(ao.find(entityType));
    }

    @Override
    public Page<T> query(Query query, PageRequest page) {
        // Every matching row is fetched; only the requested slice is returned, with the full row
        // count as the total.
        return PageHelper.listToPage(Arrays.asList(ao.find(entityType, query)), page);
    }

    @Override
    public T create(Map<String, Object> columns) {
        // Each map key is used as the column name exactly as given.
        return create(columns.entrySet().stream().map(e -> new DBParam(e.getKey(), e.getValue())).toArray(DBParam[]::new));
    }

    @Override
    public T create(DBParam... dbParams) {
        return ao.create(entityType, dbParams);
    }

    /**
     * 把 target 中不为空的属性复制到 id 对应的记录上
     */
    @Override
    public void update(Entity target, Object id) {
        // id may be any object whose text is an integer, such as the Long 12 or the string "12";
        // other text throws NumberFormatException. The copied values are set on the entity but not
        // saved here.
        copy(target, get(Integer.parseInt(id.toString())));
    }

    @Override
    public void updateAndSave(Entity target, Object id) {
        // Same as update, followed by save so that the changes reach the database.
        T entity = get(Integer.parseInt(id.toString()));
        copy(target, entity);
        entity.save();
    }

    private void copy(Entity from, T to) {
        // A source of another type is ignored without error.
        if (!entityType.isInstance(from)) {
            return;
        }
        for (Method getter : entityType.getMethods()) {
            String name = getter.getName();
            // getName maps to property Name and setter setName(String); getClass becomes Class,
            // finds no setter and is skipped. getID is skipped, so the key is never overwritten.
            String property = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : "";
            if (property.isEmpty() || "ID".equals(property) || getter.getParameterCount() > 0) {
                continue;
            }
            try {
                Method setter = entityType.getMethod("set" + property, getter.getReturnType());
                Object value = getter.invoke(from);
                // Null values are skipped, so copy cannot clear a field.
                if (value != null) {
                    setter.invoke(to, value);
                }
            } catch (NoSuchMethodException e) {
                // 只读属性
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void deleteLogical(DeleteColumn entity) {
        entity.setDeleted(true);
        entity.save();
    }

    public void deleteLogical(T entity) {
        // Fails with ClassCastException when T does not extend DeleteColumn.
        deleteLogical((DeleteColumn) entity);
    }

    public void deleteLogical(int id) {
        // Uses get, not getLogical, so a row that is already flagged is flagged and saved again.
        deleteLogical(get(id));
    }

    @Override
    public List<T> allLogical() {
        return Arrays.asList(ao.findLogical(entityType));
    }

    @Override
    public T getLogical(int id) {
        // Returns null when the row is missing or flagged deleted.
        return ao.getLogical(entityType, id);
    }

    @Override
    public Page<T> queryLogical(Query query, PageRequest page) {
        return PageHelper.listToPage(Arrays.asList(ao.findLogical(entityType, query)), page);
    }
}
