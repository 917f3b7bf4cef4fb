/*
 * Keeps one lazily opened JDBC connection to SQLite that every caller shares. Each public method
 * is synchronized on the instance, so statements run one at a time on that connection. Parameters
 * are bound by position, and query rows are handed to a RowMapper before the result set closes.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.RowMapper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * SQLite 数据库连接；库文件为配置 sqliteDbPath（相对路径相对于配置文件所在目录）。
 * destroyed() 关闭连接后，下次使用时重新打开。
 */
@Component
public class SqliteHelper {

    private static final Logger log = Logger.getLogger(SqliteHelper.class);

    private Connection connection;

    private synchronized Connection getConnection() throws SQLException, ClassNotFoundException {
        // Reopens when there is no connection yet, after destroyed(), or when it was closed
        // elsewhere.
        if (connection == null || connection.isClosed()) {
            // Loading the driver class throws ClassNotFoundException when the SQLite JDBC driver
            // is absent from the classpath.
            Class.forName("org.sqlite.JDBC");
            // A missing sqliteDbPath key gives null, and new File(null) throws
            // NullPointerException.
            File db = new File(PropertiesFileUtils.getValueByKey("sqliteDbPath"));
            if (!db.isAbsolute()) {
                db = new File(PropertiesFileUtils.getSettingsFile().getParentFile(), db.getPath());
            }
            connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        }
        return connection;
    }

    public synchronized int executeUpdate(String sql) throws SQLException, ClassNotFoundException {
        try (Statement statement = getConnection().createStatement()) {
            return statement.executeUpdate(sql);
        }
    }

    public synchronized int executeUpdate(String sql, Object[] params) throws SQLException, ClassNotFoundException {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        }
    }

    public synchronized <T> List<T> executeQuery(String sql, RowMapper<T> rowMapper, Object... params) throws SQLException, ClassNotFoundException {
        List<T> list = new ArrayList<>();
        // Both statement and result set close when mapping ends, so a mapper must not keep the
        // ResultSet.
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // The row number handed over is the JDBC one, starting at 1.
                list.add(rowMapper.mapRow(rs, rs.getRow()));
            }
        }
        return list;
    }

    /**
     * Not synchronized itself but only called from synchronized methods, which already hold the
     * lock; a null params array binds nothing.
     */
    private PreparedStatement prepare(String sql, Object[] params) throws SQLException, ClassNotFoundException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * The field is cleared even if close fails, so the next call opens a fresh connection.
     */
    public synchronized void destroyed() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            log.error("close sqlite failed", e);
        }
        connection = null;
    }
}
