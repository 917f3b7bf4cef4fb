/*
 * Callback contract that maps the current ResultSet row, given its row number, to one T.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowMapper<T> {
    T mapRow(ResultSet rs, int rowNum) throws SQLException;
}
