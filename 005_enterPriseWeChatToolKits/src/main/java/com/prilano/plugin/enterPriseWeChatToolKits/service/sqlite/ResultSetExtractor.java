/*
 * Callback contract that turns a whole JDBC ResultSet into one value of type T.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite;

import java.sql.ResultSet;

public interface ResultSetExtractor<T> {
    T extractData(ResultSet rs);
}
