/*
 * Saves the current properties file as a JSON snapshot in the JiraServerBean row for the version
 * string from PomParse, updating that row if it exists, otherwise inserting a new one, and
 * releasing SqliteHelper afterwards.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.JiraServerBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.config.ConfigSetService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.jiraserver.JiraServerImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PomParse;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.SqliteHelper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigSetServiceImpl implements ConfigSetService {

    @Autowired
    JiraServerImpl jiraServerService;

    @Autowired
    SqliteHelper sqliteHelper;

    @Override
    public void setConfigInfo() {
        String versionStr = PomParse.parseVer();
        JiraServerBean jiraServerBean = jiraServerService.getJiraServerBeanByVersion(versionStr);
        // No row is stored for this version yet, so a new bean is filled in and goes through the
        // id check below.
        if (jiraServerBean == null) {
            jiraServerBean = new JiraServerBean();
        }
        Map<String, Object> map = PropertiesFileUtils.getProperties2map();
        String configInfo = JSONObject.toJSONString(map);
        jiraServerBean.setConfigInfo(configInfo);
        jiraServerBean.setVersionNumber(versionStr);
        jiraServerBean.setLastTime(System.currentTimeMillis());
        try {
            // Only a positive id, as carried by a row loaded above, leads to an update; any other
            // id leads to an insert.
            if (jiraServerBean.getId() > 0) {
                jiraServerService.updateObject(jiraServerBean);
            } else {
                jiraServerService.insertObject(jiraServerBean);
            }
        } finally {
            // In finally so the helper is released even when update or insert throws.
            sqliteHelper.destroyed();
        }

    }
}
