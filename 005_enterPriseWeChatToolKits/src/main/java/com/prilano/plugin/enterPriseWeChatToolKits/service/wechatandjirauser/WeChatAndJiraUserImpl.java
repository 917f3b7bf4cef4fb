/*
 * Links enterprise WeChat users to Jira accounts in an SQLite table and syncs incoming WeChat
 * users into it. setWeChatJiraUser hands each user to weChatBean. weChatBean records the user's
 * first department through WeChatDepartmentImpl when getDept finds no row for it. It then inserts
 * the user only when getWeCharAndJiraUserByWeChatId finds no row for that WeChat id, so rows that
 * already exist are left as they are. Two helpers use Spring's BeanUtils to copy same-named
 * properties between WeChatAndJiraUserBean and WeChatAndJiraUser.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.wechatandjirauser;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.service.sqlite.impl.AbstractSqliteService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.wechadepartment.WeChatDepartmentImpl;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WeChatAndJiraUserImpl extends AbstractSqliteService {


    /**
     * Used by weChatBean to look up departments and to add missing ones.
     */
    @Autowired
    WeChatDepartmentImpl weChatDepartmentImpl;


    @Override
    public boolean createTable(String tableName) {
        try {
            // id is autoincrement, so insertObject leaves it out and SQLite assigns it.
            int t = sqliteHelper.executeUpdate("create table " + tableName + "(id integer primary key autoincrement,weChatUserId VARCHAR(200),weChatUserName VARCHAR(200),weChatMobile VARCHAR(500),weChatEmail VARCHAR(200),userType VARCHAR(200),isBind INTEGER,jiraUserKey VARCHAR(200),jiraUserName VARCHAR(200),jiraUserEmail VARCHAR(20),jiraAccessToken VARCHAR(20),deptId INTEGER,approveState INTEGER );");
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
        WeChatAndJiraUserBean j = (WeChatAndJiraUserBean) t;
        // The order of these values must match the column list in the insert below, position by
        // position.
        Object[] s = {j.getWeChatUserId(), j.getWeChatUserName(), j.getWeChatMobile(), j.getWeChatEmail(), j.getUserType(),
                j.getIsBind(), j.getJiraUserKey(), j.getJiraUserName(), j.getJiraUserEmail(),
                j.getJiraAccessToken(), j.getDeptId(), j.getApproveState()
        };
        // Twelve columns and twelve placeholders. The generated id is not supplied.
        return super.executUpdate("insert into WeChatAndJiraUser(weChatUserId,weChatUserName,weChatMobile,weChatEmail,userType,isBind,jiraUserKey,jiraUserName,jiraUserEmail,jiraAccessToken,deptId,approveState) values(?,?,?,?,?,?,?,?,?,?,?,?)", s);
    }

    @Override
    public <T> long updateObject(T t) {
        return 0;
    }

    public WeChatAndJiraUserBean getWeCharAndJiraUserByWeChatId(String weChatUserId) {
        // escape single quotes so the id stays a string literal
        String escapedUserId = String.valueOf(weChatUserId).replace("'", "''");
        List<WeChatAndJiraUserBean> weChatAndJiraUserBeanList = super.executeSqlTable("select * from WeChatAndJiraUser where weChatUserId = '" + escapedUserId + "'", WeChatAndJiraUserBean.class);
        // Only the first matching row is returned, even if there are duplicates.
        if (weChatAndJiraUserBeanList != null && weChatAndJiraUserBeanList.size() > 0) {
            return weChatAndJiraUserBeanList.get(0);
        }
        return null;
    }

    public List<WeChatAndJiraUserBean> getAll() {
        List<WeChatAndJiraUserBean> weChatAndJiraUserBeanList = super.executeSqlTable("select * from WeChatAndJiraUser", WeChatAndJiraUserBean.class);
        return weChatAndJiraUserBeanList;
    }


    public WeChatAndJiraUser getWeChatAndJiraUser(WeChatAndJiraUserBean w, WeChatAndJiraUser t) {
        // Copies properties with matching names and compatible types from w into t. Then t itself
        // is returned, in its changed state.
        BeanUtils.copyProperties(w, t);
        return t;
    }

    public WeChatAndJiraUserBean getWeChatAndJiraUserBean(WeChatAndJiraUserBean w, WeChatAndJiraUser t) {
        // The reverse direction: it copies from t into w and returns w.
        BeanUtils.copyProperties(t, w);
        return w;
    }

    public void setWeChatJiraUser(List<WeChatAndJiraUserBean> weChatAndJiraUsers) {
        weChatAndJiraUsers.forEach(
                user -> {
                    this.weChatBean(user);
                }
        );
    }

    public void weChatBean(WeChatAndJiraUserBean weChatAndJiraUserBean) {
        int deptId = 0;
        String deptName = "";
        if (weChatAndJiraUserBean.getDepts() != null && weChatAndJiraUserBean.getDepts().size() > 0) {
            // Only the first department is used. Any further departments in the list are ignored.
            deptId = weChatAndJiraUserBean.getDepts().get(0).getId();
            deptName = weChatAndJiraUserBean.getDepts().get(0).getName();
            // The id is stored as text, so department 5 becomes "5".
            weChatAndJiraUserBean.setDeptId(deptId + "");
            // The department is written before the user check. A user who is already stored still
            // gets a department row added if that department is missing.
            WeChatDepartment w = weChatDepartmentImpl.getDept(deptId);
            if (w == null) {
                weChatDepartmentImpl.insertObject(new WeChatDepartment(deptId, deptName, deptId));
            }

        }
        // The lookup by WeChat id keeps this sync from inserting a second row for the same user. A
        // stored user is not updated, for example when their department has changed.
        WeChatAndJiraUserBean weUser = this.getWeCharAndJiraUserByWeChatId(weChatAndJiraUserBean.getWeChatUserId());
        if (weUser == null) {
            this.insertObject(weChatAndJiraUserBean);
        }
    }



}
