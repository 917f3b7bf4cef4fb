/*
 * Runs TaskDbExecutor.initConfig outside the web app, wiring its jiraServerService and
 * sqliteHelper by hand from a small Spring context. Each test points the weChatToolKits.settings
 * system property at a fresh temporary properties file, so that PropertiesFileUtils works on that
 * file, and tearDown restores the previous value. Repeated initConfig calls show that it stores
 * the current settings under the version, overwrites them on a later call with the same version,
 * and restores the stored settings when versionNumber differs.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.prilano.plugin.enterPriseWeChatToolKits.service.jiraserver.JiraServerImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.SqliteHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * At start-up, TaskDbExecutor keeps the settings per version in SQLite and restores them when the version
 * changes (this build's version is 100). Runs on a settings file of its own.
 */
public class TaskDbExecutorTest {

    /**
     * The property's previous value, null when it was unset; tearDown clears or restores it
     * accordingly.
     */
    private String appSettings;
    private AnnotationConfigApplicationContext context;
    private TaskDbExecutor executor;

    @Before
    public void setUp() throws Exception {
        appSettings = System.getProperty("weChatToolKits.settings");
        // A new temporary directory per test, so that no properties or database are shared between
        // tests.
        File settings = new File(Files.createTempDirectory("taskDb").toFile(), "weChatToolKits.properties");
        System.setProperty("weChatToolKits.settings", settings.getPath());
        // Set before the context is built and before initConfig reads it.
        PropertiesFileUtils.createOrUpdate("sqliteDbPath", "test.db");
        PropertiesFileUtils.createOrUpdate("agentID", "1");
        context = new AnnotationConfigApplicationContext(SqliteHelper.class, JiraServerImpl.class);
        executor = new TaskDbExecutor();
        // The fields are assigned directly, which this test's package allows.
        executor.jiraServerService = context.getBean(JiraServerImpl.class);
        executor.sqliteHelper = context.getBean(SqliteHelper.class);
    }

    @After
    public void tearDown() {
        context.close();
        if (appSettings == null) {
            System.clearProperty("weChatToolKits.settings");
        } else {
            System.setProperty("weChatToolKits.settings", appSettings);
        }
    }

    @Test
    public void settingsAreStoredForTheVersionAndRestoredWhenItChanges() {
        executor.initConfig();
        assertEquals("100", PropertiesFileUtils.getValueByKey("versionNumber"));
        // The regex extracts agentID's quoted value from the stored JSON.
        assertEquals("\"1\"", executor.jiraServerService.getJiraServerBeanByVersion("100").getConfigInfo().replaceAll(".*\"agentID\":(\"\\d+\").*", "$1"));

        PropertiesFileUtils.createOrUpdate("agentID", "2");
        executor.initConfig();
        // With the same version, the stored row is overwritten with the new agentID.
        assertEquals("\"2\"", executor.jiraServerService.getJiraServerBeanByVersion("100").getConfigInfo().replaceAll(".*\"agentID\":(\"\\d+\").*", "$1"));

        PropertiesFileUtils.createOrUpdate("agentID", "3");
        // A different versionNumber makes initConfig restore the stored agentID 2, drop the
        // unsaved 3, and set the version back to 100.
        PropertiesFileUtils.createOrUpdate("versionNumber", "99");
        executor.initConfig();
        assertEquals("2", PropertiesFileUtils.getValueByKey("agentID"));
        assertEquals("100", PropertiesFileUtils.getValueByKey("versionNumber"));
    }

    @Test
    public void aNewVersionStartsFromTheNewestStoredSettings() {
        // Creates the table first, then seeds two rows, for versions "099" and "9".
        executor.jiraServerService.createTable("jira_server");
        executor.jiraServerService.getInsert("{\"agentID\":\"7\"}", "099");
        executor.jiraServerService.getInsert("{\"agentID\":\"6\"}", "9");
        executor.initConfig();
        // agentID 7 from "099" wins over 6 from "9", even though "9" was inserted later and sorts
        // higher as text.
        assertEquals("7", PropertiesFileUtils.getValueByKey("agentID"));
        assertEquals("100", PropertiesFileUtils.getValueByKey("versionNumber"));
        // A row for version 100 now exists as well.
        assertNotNull(executor.jiraServerService.getJiraServerBeanByVersion("100"));
    }
}
