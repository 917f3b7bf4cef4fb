/*
 * Keeps versioned Jira configuration records in the SQLite table jira_server and copies one
 * record's JSON settings into a properties file. Inserts and updates bind configInfo,
 * versionNumber and lastTime as parameters through the inherited executUpdate. Lookups go through
 * executeSqlTable and return the first matching row, or null when there is none. getInsert stamps
 * the current time before inserting, and setConfig turns a record's JSON object into one property
 * per key. The table must exist, for example through createTable, before the other calls can find
 * rows.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.jiraserver;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.JiraServerBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.impl.AbstractSqliteService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.SqliteHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: jira配置中心数据表实现类
 */
@Service("jiraServerImpl")
public class JiraServerImpl extends AbstractSqliteService {

    private static final Logger log = Logger.getLogger(JiraServerImpl.class);

    @Autowired
    SqliteHelper sqliteHelper;

    @Override
    public <T> boolean isCheckTable(String tableName, Class<T> c) {
        return super.isCheckTable(tableName, c);
    }

    @Override
    public <T> long insertObject(T t) {
        JiraServerBean j =(JiraServerBean) t;
        // Array slots follow the placeholder order in the insert: configInfo, versionNumber,
        // lastTime.
        Object[]objects =new Object[3];
        objects[0] = j.getConfigInfo();
        objects[1] = j.getVersionNumber();
        objects[2] = j.getLastTime();
        return super.executUpdate("insert into jira_server(configInfo,versionNumber,lastTime) values(?,?,?)",objects);
    }

    @Override
    public <T> long updateObject(T t) {
        JiraServerBean j =(JiraServerBean) t;
        // The order here is configInfo, lastTime, then versionNumber, matching the two set clauses
        // and the where clause. versionNumber selects the row, so every row sharing that version
        // is overwritten.
        Object[]objects =new Object[3];
        objects[0] = j.getConfigInfo();
        objects[1] = j.getLastTime();
        objects[2] = j.getVersionNumber();
        return super.executUpdate("update jira_server set configInfo = ? , lastTime = ? where versionNumber = ?",objects);
    }

    @Override
    public boolean createTable(String tableName) {
        try {
            // The table name is joined into the statement text rather than bound, so it must be a
            // plain identifier.
            int t =sqliteHelper.executeUpdate("create table "+tableName+"(" +
                    "id integer primary key autoincrement," +
                    "configInfo VARCHAR(2000)," +
                    "versionNumber VARCHAR(256)," +
                    "lastTime INTEGER" +
                    " );");
            // A negative result is treated as failure; schema statements report zero.
            if(t < 0){
                return false;
            }
            return true;
        } catch (SQLException | ClassNotFoundException throwables) {
           throwables.printStackTrace();
           return false;
        }
    }

    /**
     * @Description: 获取最新配置信息
     */
    public JiraServerBean getJiraServerBeanByVersionNew() {
        // versionNumber is a VARCHAR of digits, so it is ordered as a number: "10" above "9".
        List<JiraServerBean> jiraServerBeans =super.executeSqlTable("select * from jira_server order by cast(versionNumber as integer) desc",JiraServerBean.class);
        // With no rows, or a null list from the helper, the method returns null, and callers must
        // handle having no configuration yet.
        if(jiraServerBeans != null && jiraServerBeans.size() > 0){
            return jiraServerBeans.get(0);
        }
        return null;
    }

    /**
     * @Description: 获取指定版本号的版本信息
     */
    public JiraServerBean getJiraServerBeanByVersion(String versionNum) {
        // 版本号作为字符串字面量传入，转义单引号
        String versionLiteral = versionNum == null ? "null" : "'" + versionNum.replace("'", "''") + "'";
        // For example, the version O'1 becomes 'O''1'. A null version produces "= null", which SQL
        // never treats as true, so the lookup finds nothing and the method returns null.
        List<JiraServerBean> jiraServerBeans =super.executeSqlTable("select * from jira_server where versionNumber = "+versionLiteral,JiraServerBean.class);
        if(jiraServerBeans != null && jiraServerBeans.size() > 0){
            return jiraServerBeans.get(0);
        }
        return null;
    }

    /**
     * @Description: 保存jira配置信息和版本号
     * @param versionStr 版本号
     */
    public void getInsert(String configInfo,String versionStr) {
        JiraServerBean jiraServerBean = new JiraServerBean();
        jiraServerBean.setConfigInfo(configInfo);
        jiraServerBean.setVersionNumber(versionStr);
        // lastTime holds epoch milliseconds taken at save time, not a value supplied by the
        // caller.
        jiraServerBean.setLastTime(System.currentTimeMillis());
        insertObject(jiraServerBean);
    }

    /**
     * @Description: 将配置信息保存至配置文件
     * @param jiraServerBean 配置信息Bean
     * @param versionStr 版本号
     */
    public void setConfig(JiraServerBean jiraServerBean,String versionStr){
        log.info("111111111111-->111111111");
        try {
            String info = jiraServerBean.getConfigInfo();
            // If info is null or not a JSON object, parsing fails before any key is written, and
            // the catch below only logs it. A failure inside createOrUpdate can leave earlier keys
            // already written.
            Map<String, Object> map = JSONObject.parseObject(info, Map.class);
            map.forEach((k, v) -> {
                // Null values are stored as empty strings. Other values use toString, so a nested
                // object is written as its string form.
                PropertiesFileUtils.createOrUpdate(k, v == null ? "" : v.toString());
            });
        }catch (Exception  e){
            log.info("---------------->",e);
        }
    }
}
