/*
 * Stores and reads middle-server records, each a URL and an integer lastTime, in the SQLite table
 * middle_server. Inserts and queries go through AbstractSqliteService, while table creation goes
 * through the injected SqliteHelper.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.middleurl;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.MiddleServerBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.impl.AbstractSqliteService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.SqliteHelper;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("middleUrlServiceImpl")
public class MiddleUrlServiceImpl extends AbstractSqliteService {

    @Autowired
    SqliteHelper sqliteHelper;

    @Override
    public <T> boolean isCheckTable(String tableName, Class<T> c) {
        return super.isCheckTable(tableName,c);
    }

    @Override
    public <T> long insertObject(T t) {
        // Any argument that is not a MiddleServerBean throws ClassCastException here.
        MiddleServerBean middleServerBean = (MiddleServerBean)t;
        Object[] s = {middleServerBean.getMiddleUrl(),middleServerBean.getLastTime()};
        return super.executUpdate("insert into middle_server(middleUrl,lastTime) values(?,?)",s);
    }

    @Override
    public <T> long updateObject(T t) {
        return 0L;
    }

    public MiddleServerBean getMiddleServerBean(){
        // The query has no ORDER BY, so the first row is whichever row SQLite returns first.
        List<MiddleServerBean> MiddleServerBeanList = super.executeSqlTable("select * from middle_server",MiddleServerBean.class);
        if(MiddleServerBeanList.size() > 0){
            return MiddleServerBeanList.get(0);
        }else {
            // With no rows, callers get an empty bean instead of null.
            return new MiddleServerBean();
        }
    }

    @Override
    public boolean createTable(String tableName) {
        try {
            // Because id autoincrements, insertObject supplies only middleUrl and lastTime.
            int t = sqliteHelper.executeUpdate("create table " + tableName + "(id integer primary key autoincrement," +
                    "middleUrl VARCHAR(200),lastTime INTEGER );");
            // Only a negative count means failure, so a result of 0 still returns true.
            if(t < 0){
                return false;
            }else {
                return true;
            }
        } catch (SQLException | ClassNotFoundException throwables) {
            throwables.printStackTrace();
            return false;
        }
    }
}
