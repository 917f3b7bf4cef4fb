/*
 * Checks that the chat directory is synced into the tracker's plugin store, both at start and on
 * request, and read back through the app. The class waits for syncUser to read 2, which these
 * tests treat as a finished sync. The test shows that syncType 1, or a syncUser of 1, leaves
 * syncTime unchanged, while syncType 0 with syncUser 2 runs a sync. The middle test adds a user to
 * the chat directory, then removes it in finally and syncs again, so the store matches the other
 * tests.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.await;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.servers.chat.ChatDirectory;
import standin.servers.tracker.PluginStore;

/**
 * The chat directory synced into the tracker at start and on request, and read back from the app.
 */
public class WeChatUserControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
        assertTrue(await(() -> "2".equals(PropertiesFileUtils.getValueByKey("syncUser"))));
    }

    @Test
    public void startUpSyncSendsDepartmentsAndUsersToTheTracker() {
        PluginStore store = StandinApp.tracker.state(PluginStore.class);
        // The store holds exactly departments 1, 2 and 3.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), store.departments.keySet());
        assertTrue(store.weChatUsers.keySet().containsAll(Arrays.asList("zhangsan", "lisi", "wangwu")));
        // Each user's depts carry names; lisi's first is Development.
        assertEquals("Development", store.weChatUsers.get("lisi").getJSONArray("depts").getJSONObject(0).getString("name"));
        // The sync time is stored as a string of digits.
        assertTrue(PropertiesFileUtils.getValueByKey("syncUserTime").matches("\\d+"));
    }

    @Test
    public void syncWechatUserSyncsOnlyForTypeZeroAndWhenNoSyncRuns() throws Exception {
        // This is the chat server's live directory data, so additions are seen by the next sync.
        JSONArray users = StandinApp.chat.state(ChatDirectory.class).data.getJSONArray("userlist");
        users.add(JSON.parseObject("{\"userid\":\"zhaoliu\",\"name\":\"赵六\",\"department\":[3]}"));
        try {
            String time = PropertiesFileUtils.getValueByKey("syncUserTime");
            JSONObject reply = JSON.parseObject(get("/wechatuser/syncWechatUser?syncType=1"));
            // syncType 1 runs no sync, and the previous time comes back.
            assertEquals(time, reply.getString("syncTime"));
            // Setting syncUser to 1 marks a sync as running; a type 0 request then reports status
            // 1 and does not sync.
            PropertiesFileUtils.createOrUpdate("syncUser", "1");
            reply = JSON.parseObject(get("/wechatuser/syncWechatUser?syncType=0"));
            assertEquals(1, reply.getIntValue("syncStatus"));
            assertEquals(time, reply.getString("syncTime"));
            PropertiesFileUtils.createOrUpdate("syncUser", "2");

            // Gives the clock time to move, so the new syncTime differs from the old one.
            Thread.sleep(5);
            reply = JSON.parseObject(get("/wechatuser/syncWechatUser?syncType=0"));
            assertTrue(reply.getBooleanValue("syncTag"));
            assertEquals(2, reply.getIntValue("syncStatus"));
            assertNotEquals(time, reply.getString("syncTime"));
            // The 5 directory users plus zhaoliu give 6.
            assertEquals(6, reply.getIntValue("syncCount"));
            assertTrue(StandinApp.tracker.state(PluginStore.class).weChatUsers.containsKey("zhaoliu"));
        } finally {
            // Removes zhaoliu and syncs again, so the other tests see 5 users.
            users.remove(users.size() - 1);
            get("/wechatuser/syncWechatUser?syncType=0");
        }
    }

    @Test
    public void syncedUsersAreReadByIdAllAndDepartment() throws Exception {
        // The text/plain body is the chat user id.
        assertEquals("李四", JSON.parseObject(post("/wechatuser/getWeChatUserById", "text/plain", "lisi")).getString("name"));
        // An unknown id yields an empty body.
        assertEquals("", post("/wechatuser/getWeChatUserById", "text/plain", "nobody"));
        assertEquals(5, JSON.parseArray(post("/wechatuser/getAllWeChatUser", "text/plain", "")).size());
        // Department 3 holds lisi and wangwu.
        JSONArray inDevelopment = JSON.parseArray(post("/wechatuser/getWeChatUserByDept", "text/plain", "3"));
        assertEquals(new HashSet<>(Arrays.asList("lisi", "wangwu")),
                inDevelopment.stream().map(u -> ((JSONObject) u).getString("weChatUserId")).collect(Collectors.toSet()));
        // An unknown department yields the literal text null.
        assertEquals("null", post("/wechatuser/getWeChatUserByDept", "text/plain", "9"));
    }
}
