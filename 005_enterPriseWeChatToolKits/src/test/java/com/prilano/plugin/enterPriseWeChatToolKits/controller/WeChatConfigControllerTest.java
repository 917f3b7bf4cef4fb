/*
 * Checks the settings endpoints against two stores: the properties read by PropertiesFileUtils,
 * and the SQLite table jira_server next to the settings file, which stored() reads directly. The
 * first step waits until the start-up task has written the row for version 100, because every
 * later check reads that row. Changes are made through both the JSON POST and the configSet GET,
 * and each must reach the properties and the stored row.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.await;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings read and written over HTTP and kept per version in SQLite.
 */
public class WeChatConfigControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    /** The stored settings of this version (jira_server), or null. */
    private static JSONObject stored() {
        // The database file sits in the same directory as StandinApp.settings.
        File db = new File(StandinApp.settings.getParentFile(), "weChatToolKits.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = connection.createStatement().executeQuery("select configInfo from jira_server where versionNumber = '100'")) {
            return rs.next() ? JSON.parseObject(rs.getString(1)) : null;
        } catch (Exception e) {
            // Any failure, including a table not yet created, yields null so that await can keep
            // polling.
            return null;
        }
    }

    @Test
    public void settingsAreReadWrittenAndStoredPerVersion() throws Exception {
        assertTrue(await(() -> stored() != null));
        JSONObject config = JSON.parseObject(get("/wechatConfig/config"));
        assertEquals("wwstandin0001", config.getString("sCorpID"));
        assertEquals(StandinApp.tracker.baseUrl(), JSON.parseObject(get("/jiraConfig/getJiraBaseUrl")).getString("jiraBaseUrl"));

        // The empty secret tests that blank values do not overwrite what is stored.
        String saved = post("/wechatConfig/config", "application/json", "{\"agentID\":\"1000009\",\"secret\":\"\"}");
        // The reply echoes only agentID; the empty secret is dropped.
        assertEquals("{\"agentID\":\"1000009\"}", saved);
        assertEquals("1000009", JSON.parseObject(get("/wechatConfig/config")).getString("agentID"));
        // The secret still holds its earlier fixed value after the empty one was posted.
        assertEquals("d2eeb421288329de77e746278547b49b", PropertiesFileUtils.getValueByKey("secret"));
        assertEquals("1000009", stored().getString("agentID"));

        get("/wechatConfig/configSet?jsonStr=" + URLEncoder.encode("{\"agentID\":\" 1000002 \"}", "UTF-8"));
        // The value was sent as " 1000002 " and is kept trimmed, in both the properties and the
        // database.
        assertEquals("1000002", PropertiesFileUtils.getValueByKey("agentID"));
        assertEquals("1000002", stored().getString("agentID"));
    }
}
