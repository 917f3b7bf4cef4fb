/*
 * Wraps the injected SqliteHelper for table checks, row-to-bean queries and updates.
 * executeSqlTable builds one bean per row with the element type's no-arg constructor. It copies
 * each non-null column into the field whose name matches the column label, converting the value
 * through Spring's SimpleTypeConverter. Query and update failures are logged and turned into an
 * empty list, false or -1, while execute lets exceptions reach its caller.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.impl;

import com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.SqliteService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.SqliteHelper;

import java.lang.reflect.Field;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SQLite 表操作的公共实现：查询结果按列名映射到 bean 的同名字段
 */
public abstract class AbstractSqliteService implements SqliteService {

    private static final Logger log = Logger.getLogger(AbstractSqliteService.class);

    @Autowired
    protected SqliteHelper sqliteHelper;

    @Override
    public <T> boolean isCheckTable(String tableName, Class<T> elementType) {
        try {
            // True only when sqlite_master lists a table with exactly this name; any failure,
            // including a closed or unopenable connection, reads as false.
            return !sqliteHelper.executeQuery("select name from sqlite_master where type = 'table' and name = ?",
                    (rs, rowNum) -> rs.getString(1), tableName).isEmpty();
        } catch (Exception e) {
            log.error("isCheckTable failed: " + tableName, e);
            return false;
        }
    }

    @Override
    public <T> List<T> executeSqlTable(String sql, Class<T> elementType) {
        // One converter serves every row of this call, e.g. turning a SQLite Integer into a Long
        // field.
        TypeConverter converter = new SimpleTypeConverter();
        try {
            return sqliteHelper.executeQuery(sql, (rs, rowNum) -> {
                try {
                    // Needs an accessible no-arg constructor; reflective failures become
                    // IllegalStateException, which the outer catch logs, so the caller gets an
                    // empty list rather than a partial one.
                    T bean = elementType.newInstance();
                    ResultSetMetaData meta = rs.getMetaData();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Field field = findField(elementType, meta.getColumnLabel(i));
                        // Columns without a matching field, and SQL NULL values, are skipped, so
                        // the field keeps whatever the constructor set.
                        if (field != null && rs.getObject(i) != null) {
                            field.setAccessible(true);
                            field.set(bean, converter.convertIfNecessary(rs.getObject(i), field.getType()));
                        }
                    }
                    return bean;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            log.error("executeSqlTable failed: " + sql, e);
            return new ArrayList<>();
        }
    }

    /**
     * Walks from the class up through its superclasses and returns the first case-insensitive name
     * match, so a subclass field wins over an inherited one. Column "USERID" matches field userId,
     * but "user_id" does not.
     */
    private static Field findField(Class<?> type, String column) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equalsIgnoreCase(column)) {
                    return field;
                }
            }
        }
        return null;
    }

    @Override
    public long delete(String tableName) {
        // Removes every row of the table and returns the affected row count, or -1 when the
        // statement fails.
        return executUpdate("delete from " + tableName, new Object[0]);
    }

    @Override
    public int executUpdate(String sql, Object[] objects) {
        try {
            return sqliteHelper.executeUpdate(sql, objects);
        } catch (Exception e) {
            log.error("executUpdate failed: " + sql, e);
            return -1;
        }
    }

    @Override
    public <T> int execute(String sql, T t) throws Exception {
        // Binds t as the only positional parameter, or none when t is null; unlike executUpdate,
        // errors are thrown rather than logged.
        return sqliteHelper.executeUpdate(sql, t == null ? new Object[0] : new Object[]{t});
    }
}
