/*
 * Checks the endpoints that map tracker user keys to chat users, a failing write to the mapping
 * file, and the department refresh the app makes at start. Lookups go over HTTP to the running
 * app. The write test calls JsonFileUtils through the deployed web app's class loader, because
 * calling it directly would use the test's own copy of that class rather than the one the app
 * uses. Because the file is compared byte for byte before and after, the write test also shows
 * that nothing was written.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.await;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.catalina.Context;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user mappings of WEB-INF/config/weChatAndJiraUser.json; unknown tracker users come back as customers.
 */
public class WeChatAndJiraUserControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    @Test
    public void mappingsAreReadFromTheJsonFile() throws Exception {
        // JIRAUSER10000 resolves to chat user zhangsan.
        assertEquals("zhangsan", JSON.parseObject(get("/weChatAndJiraUser/getWeChatAndJiraUserByJiraUserKey?jiraUserKey=JIRAUSER10000")).getString("weChatUserId"));
        // An unknown key still yields an object, with userType customer rather than an empty
        // reply.
        assertEquals("customer", JSON.parseObject(get("/weChatAndJiraUser/getWeChatAndJiraUserByJiraUserKey?jiraUserKey=JIRAUSER9")).getString("userType"));
        // The keys go as one comma-separated string, and the assertions index the reply by
        // position, so they depend on the reply keeping the order of the keys.
        JSONArray users = JSON.parseArray(post("/weChatAndJiraUser/getWeChatAndJiraUsersByJiraUserKeys", "application/json", "{\"jiraUserKeys\":\"JIRAUSER10000,JIRAUSER9\"}"));
        assertEquals("张三", users.getJSONObject(0).getString("weChatUserName"));
        // The unknown key JIRAUSER9 comes back unbound, with isBind 0.
        assertEquals(0, users.getJSONObject(1).getIntValue("isBind"));
    }

    @Test
    public void anUpdateThatFailsLeavesTheFileAsItWas() throws Exception {
        // The deployed copy of the mapping file under target, which is the copy the app writes.
        File file = new File("target/weChatToolKits/WEB-INF/config/weChatAndJiraUser.json");
        byte[] before = Files.readAllBytes(file.toPath());
        // the application's own classes, as its class loader holds them; a chat user not bound to a tracker user
        ClassLoader app = ((Context) StandinApp.tomcat.getHost().findChild("/weChatToolKits")).getLoader().getClassLoader();
        Class<?> userType = app.loadClass("com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser");
        // The user gets a chat id and an empty department list but no tracker user key, which is
        // what makes the save fail.
        Object user = userType.getConstructor().newInstance();
        userType.getMethod("setWeChatUserId", String.class).invoke(user, "zhaoliu");
        userType.getMethod("setDepts", java.util.List.class).invoke(user, new ArrayList<>());
        // A static method, so it is invoked with a null receiver; the boxed result is compared
        // with false.
        Object saved = app.loadClass("com.prilano.plugin.enterPriseWeChatToolKits.utils.JsonFileUtils")
                .getMethod("createOrUpdateByJiraUserKey", userType).invoke(null, user);
        assertEquals(false, saved);
        // Identical bytes show that the failed save left the file untouched.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theUserUpdateAtStartTakesTheDepartmentsFromTheChatDirectory() throws Exception {
        // the file lists zhangsan in department 2; the chat directory has him in 1 and 2
        assertTrue(await(() -> {
            try {
                JSONObject user = JSON.parseObject(get("/weChatAndJiraUser/getWeChatAndJiraUserByJiraUserKey?jiraUserKey=JIRAUSER10000"));
                // Two departments can only come from the chat directory, since the file lists one.
                return "zhangsan".equals(user.getString("weChatUserId")) && user.getJSONArray("depts").size() == 2;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
    }
}
