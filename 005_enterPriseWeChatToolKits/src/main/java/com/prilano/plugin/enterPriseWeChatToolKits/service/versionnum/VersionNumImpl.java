/*
 * Keeps one stored version number in an SQLite table. insertObject asks the base class to delete
 * from version_num before it inserts the new row. getVersionNumBean reads back only the first row,
 * or gives an empty bean when the query returns no rows.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.versionnum;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.VersionNumBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.impl.AbstractSqliteService;

import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VersionNumImpl extends AbstractSqliteService {




    @Override
    public boolean createTable(String tableName) {
        try {
            // A negative count, or a thrown exception, makes the result false; schema statements
            // report zero.
            int t = sqliteHelper.executeUpdate("create table " + tableName + "(id integer primary key autoincrement,versionNum VARCHAR(200) );");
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
        // The cast throws ClassCastException for anything other than a VersionNumBean.
        VersionNumBean j = (VersionNumBean) t;
        Object[] s = {j.getId(), j.getVersionNum()};
        // The delete runs first, so the bean's id does not clash on the primary key with an older
        // row if that row has been removed.
        super.delete("version_num");
        // The insert always goes to version_num, whatever name createTable was given.
        return super.executUpdate("insert into version_num(id,versionNum) values(?,?)", s);
    }

    @Override
    public <T> long updateObject(T t) {
        return 0;
    }

    public VersionNumBean getVersionNumBean(){
        List<VersionNumBean> versionNumBeanList = super.executeSqlTable("select * from version_num", VersionNumBean.class);
        if (versionNumBeanList.size()>0){
            return versionNumBeanList.get(0);
        }else {
            // Callers get a non-null bean even before any version has been stored.
            return new VersionNumBean();
        }
    }
}
