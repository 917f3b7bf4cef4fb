/*
 * Data-access contract for a SQLite store: checking and creating tables, querying rows into typed
 * lists, inserting and updating objects, deleting a table's data, and running parameterized
 * updates.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite;

import java.util.List;

public interface SqliteService {
    public <T> boolean isCheckTable(String tableName, Class<T> elementType);

    public <T> boolean createTable(String tableName);

    public <T> List<T> executeSqlTable(String sql, Class<T> elementType);

    public <T> long insertObject(T t);

    public <T> long updateObject(T t);

    public long delete(String tableName);

    public int executUpdate(String sql, Object[] objects);

    public <T> int execute(String sql, T t) throws Exception;
}
