/*
 * Runs once when the servlet is initialised: it wires Spring beans into the servlet, then after a
 * one-second delay on a background thread reconciles the jira_server table with the configuration
 * properties and the version parsed by PomParse. initConfig creates and seeds the table when it is
 * absent. It then either updates the row for the current version or inserts a new row, and writes
 * that version back into the properties under versionNumber. The SQLite helper is released when
 * reconciliation ends, whether it succeeded or not.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.servlet;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prilano.plugin.enterPriseWeChatToolKits.controller.WeChatIndexController;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.JiraServerBean;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.MiddleServerBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.jiraserver.JiraServerImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.versionnum.VersionNumImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.wechadepartment.WeChatDepartmentImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.wechatandjirauser.WeChatAndJiraUserImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PomParse;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.SqliteHelper;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class TaskDbExecutor extends HttpServlet {

    private static final Logger log = Logger.getLogger(TaskDbExecutor.class);


    @Autowired
    JiraServerImpl jiraServerService;

    @Autowired
    SqliteHelper sqliteHelper;

    @Autowired
    WeChatDepartmentImpl weChatDepartmentImpl;
    @Autowired
    WeChatAndJiraUserImpl weChatAndJiraUser;
    @Autowired
    VersionNumImpl versionNumImpl;

    @Autowired
    WeChatIndexController weChatIndexController;

    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;

    @Override
    public void init() throws ServletException {

        super.init();
        //在tomcat软件中输入启动命令以后就会执行这个初始化，在这里就可以进行有关数据库的操作
        SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        String path = System.getProperty("catalina.home");
        log.info("path---" + path);
        try {
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("config-pool-%d").build();
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(3, namedThreadFactory);
            // The pool is local and gets this one delayed task; shutdown right after still lets an
            // already scheduled delayed task run under the executor's default policy, while
            // refusing new tasks and letting the threads end afterwards.
            scheduledThreadPoolExecutor.schedule((Runnable) this::initConfig, 1000, TimeUnit.MILLISECONDS);
            scheduledThreadPoolExecutor.shutdown();

        } catch (Exception e) {
            // Only failures while building or scheduling the pool reach here; exceptions inside
            // initConfig are caught in that method.
            log.info("error --------------> TaskDbExecutor");
        }
    }


    public void initConfig() {
        try {
            Map<String, Object> map = PropertiesFileUtils.getProperties2map();
            // Checked only when JVM assertions are enabled; otherwise a null map throws at the
            // next line and lands in the catch below.
            assert map != null;
            // A missing key yields "", which sends an existing row for the current version down
            // the setConfig path.
            String versionNumber = map.getOrDefault("versionNumber","").toString();
            String configInfo = JSONObject.toJSONString(map);
            String versionStr = PomParse.parseVer();

            if (!jiraServerService.isCheckTable("jira_server", MiddleServerBean.class)) {
                jiraServerService.createTable("jira_server");
                // The seed row stores all properties as JSON under the parsed version.
                jiraServerService.getInsert(configInfo, versionStr);
            }
            // Checked again so that a table created just above goes through the same
            // reconciliation.
            if (jiraServerService.isCheckTable("jira_server", MiddleServerBean.class)) {
                //可以根据版本号正常查找出值，则为正常情况
                JiraServerBean jiraServerBean = jiraServerService.getJiraServerBeanByVersion(versionStr);
                if (jiraServerBean != null) {
                    // Example: properties hold "1.0", the parsed version is "1.1", and a row for
                    // "1.1" exists, so setConfig runs on that row before it is saved and the
                    // properties become "1.1". On the next start both are "1.1", so the else
                    // branch refreshes configInfo from the properties instead.
                    if ("".equals(versionNumber) || !versionNumber.equals(versionStr)) {
                        jiraServerService.setConfig(jiraServerBean,versionStr);
                        jiraServerBean.setVersionNumber(versionStr);
                        jiraServerBean.setLastTime(System.currentTimeMillis());
                        jiraServerService.updateObject(jiraServerBean);
                        PropertiesFileUtils.createOrUpdate("versionNumber",versionStr);
                    } else {
                        jiraServerBean.setVersionNumber(versionStr);
                        jiraServerBean.setConfigInfo(configInfo);
                        jiraServerBean.setLastTime(System.currentTimeMillis());
                        jiraServerService.updateObject(jiraServerBean);
                        PropertiesFileUtils.createOrUpdate("versionNumber",versionStr);
                    }
                } else {
                    // No row matched the current version, so the row from
                    // getJiraServerBeanByVersionNew is used; if it is null, nothing is written.
                    jiraServerBean = jiraServerService.getJiraServerBeanByVersionNew();
                    if (jiraServerBean != null) {
                        if (!jiraServerBean.getVersionNumber().equals(versionStr)) {
                            jiraServerService.setConfig(jiraServerBean,versionStr);
                            jiraServerBean.setVersionNumber(versionStr);
                            jiraServerBean.setLastTime(System.currentTimeMillis());
                            // Inserts a new row with this object's configInfo under the current
                            // version; the setter calls above change only the in-memory object and
                            // are not saved by this insert.
                            jiraServerService.getInsert(jiraServerBean.getConfigInfo(), versionStr);
                            PropertiesFileUtils.createOrUpdate("versionNumber",versionStr);
                        } else {
                            // Inserts the current properties as a new row; the properties file is
                            // not rewritten on this path.
                            jiraServerService.getInsert(configInfo, versionStr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only printed, and the task is not scheduled again.
            e.printStackTrace();
        } finally {
            // Sits in finally so the helper is released after both the success and the failure
            // paths.
            sqliteHelper.destroyed();
        }
    }
}
