/*
 * Stores enterprise WeChat departments as (id, name) rows in SQLite and looks them up by id. The
 * table has no primary key, so the schema does not stop two rows from sharing an id. For that
 * reason getDept returns the first match or null, and getDeptList returns every match.
 * WeChatAndJiraUserImpl calls getDept before insertObject, so it adds a department only when that
 * id is missing.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.wechadepartment;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.impl.AbstractSqliteService;

import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class WeChatDepartmentImpl extends AbstractSqliteService {

    @Override
    public boolean createTable(String tableName) {
        try {
            // Plain integer id with no key or uniqueness, so the same id can be inserted again.
            int t = sqliteHelper.executeUpdate("create table " + tableName + "(id integer,name VARCHAR(200) );");
            if (t < 0) {
                return false;
            }
        } catch (SQLException | ClassNotFoundException throwables) {
            throwables.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public <T> long insertObject(T t) {
        WeChatDepartment j = (WeChatDepartment) t;
        Object[] s = {j.getId(), j.getName()};
        // The table name is fixed here, so inserts work only if createTable was called with
        // "WeChatDepartment".
        return super.executUpdate("insert into WeChatDepartment(id,name) values(?,?)", s);
    }

    public WeChatDepartment getDept(int id) {
        // The id is an int, so it is concatenated as a numeric literal.
        List<WeChatDepartment> weChatDepartmentList = super.executeSqlTable("select * from WeChatDepartment where id = " + id, WeChatDepartment.class);
        // Both a null result and an empty result come back as null, so callers test for null to
        // mean "not stored".
        if (weChatDepartmentList != null && weChatDepartmentList.size() > 0) {
            return weChatDepartmentList.get(0);
        } else {
            return null;
        }
    }

    public List<WeChatDepartment> getDeptList(int id) {
        // The base-class result is passed through unchanged, with no null check.
        return super.executeSqlTable("select * from WeChatDepartment where id = " + id, WeChatDepartment.class);
    }

    @Override
    public <T> long updateObject(T t) {
        return 0;
    }
}
