/*
 * Runs the binding flow through the app's HTTP endpoints and checks the messages collected in the
 * chat server's outbox. User ids travel encoded with CryptoUtil.encodeSrc. bindState reads 1 after
 * applying, 2 after approval and 0 after unbinding or rejection. lastSentTo looks up the newest
 * message to a user. The app and its users are shared, and each test ends by unbinding or
 * rejecting its applicant, so no application is left pending.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.servers.chat.ChatOutbox;

/**
 * A chat user applies for binding, the approver is messaged and approves or rejects, the user unbinds.
 */
public class BindControllerTest {

    private static final String FORM = "application/x-www-form-urlencoded";

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
        StandinApp.await(() -> "2".equals(PropertiesFileUtils.getValueByKey("syncUser")));
    }

    /**
     * Searches newest first, so after repeated reminders the latest card is returned. Returns null
     * when the user got nothing, and callers then fail on getJSONObject.
     */
    static JSONObject lastSentTo(String userId) {
        List<JSONObject> sent = StandinApp.chat.state(ChatOutbox.class).sent();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (userId.equals(sent.get(i).getString("touser"))) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static int bindState(String id) throws Exception {
        return JSON.parseObject(get("/wechat/getBindState/" + id)).getIntValue("bindState");
    }

    @Test
    public void applicationIsApprovedThenUnbound() throws Exception {
        String lisi = CryptoUtil.encodeSrc("lisi");
        assertEquals(1, JSON.parseObject(get("/wechat/applyBinding/" + lisi)).getIntValue("loginState"));
        assertEquals(1, bindState(lisi));
        // The approver is zhangsan, the already bound user. The card URL carries the approver's
        // and the applicant's encoded ids.
        JSONObject card = lastSentTo("zhangsan").getJSONObject("textcard");
        assertTrue(card.getString("description"), card.getString("description").contains("李四"));
        assertTrue(card.getString("url").endsWith("view=AUDITING&weChatUserId=" + CryptoUtil.encodeSrc("zhangsan") + "&weChatUserIdBefore=" + lisi));

        get("/wechat/remindAdministrator/" + lisi);
        // A reminder sends the approver a card with the same title again.
        assertEquals(card.getString("title"), lastSentTo("zhangsan").getJSONObject("textcard").getString("title"));

        // Approval needs the tracker user's key, name and email, and the reply status is the
        // string "200".
        String approved = post("/bind/approveAndDoBindForWeChatUser", FORM,
                "view=AUDITING&weChatUserId=" + lisi + "&jiraUserKey=JIRAUSER10100&jiraUserName=lisi&jiraUserEmail=lisi@example.com");
        assertEquals("200", JSON.parseObject(approved).getString("status"));
        assertEquals(2, bindState(lisi));
        assertEquals("Binding approved", lastSentTo("lisi").getJSONObject("textcard").getString("title"));
        assertEquals("lisi", JSON.parseObject(get("/wechat/getWeChatInfo/" + lisi)).getJSONObject("jira_user").getString("name"));

        // ubBind answers loginState -1 and returns bindState to 0.
        assertEquals(-1, JSON.parseObject(get("/wechat/ubBind/" + lisi)).getIntValue("loginState"));
        assertEquals(0, bindState(lisi));
    }

    @Test
    public void remindersTheChatServiceRefusesLeaveLaterMessagesGoing() throws Exception {
        String lisi = CryptoUtil.encodeSrc("lisi");
        get("/wechat/applyBinding/" + lisi);
        // the tracker answers message/send with 404; more refused sends than the client's five connections
        PropertiesFileUtils.createOrUpdate("weChatApiBaseUrl", StandinApp.tracker.baseUrl());
        // The reminders run on their own thread with a 20-second limit, so a hang fails the test
        // with a TimeoutException instead of blocking the build.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> {
                // Six refused sends is one more than the five connections named above.
                for (int i = 0; i < 6; i++) {
                    get("/wechat/remindAdministrator/" + lisi);
                }
                return null;
            }).get(20, TimeUnit.SECONDS);
        } finally {
            // Done in finally so the chat base URL is restored even after a timeout; otherwise
            // later tests would send to the tracker.
            PropertiesFileUtils.createOrUpdate("weChatApiBaseUrl", StandinApp.chat.baseUrl());
            executor.shutdownNow();
        }
        int sent = StandinApp.chat.state(ChatOutbox.class).sent().size();
        get("/wechat/remindAdministrator/" + lisi);
        // Once the URL is restored, one more reminder must add exactly one outbox message.
        assertEquals(sent + 1, StandinApp.chat.state(ChatOutbox.class).sent().size());
        // Rejects lisi's pending application so it is not left pending for other tests.
        post("/bind/rejectBindApplication", FORM, "view=AUDITING&weChatUserId=" + lisi);
    }

    @Test
    public void onlyPendingApplicationsAreRejectedAndParametersAreChecked() throws Exception {
        String wangwu = CryptoUtil.encodeSrc("wangwu");
        get("/wechat/applyBinding/" + wangwu);
        // Rejecting a pending application answers "200" and messages the applicant. A second
        // rejection finds nothing pending and answers "500".
        assertEquals("200", JSON.parseObject(post("/bind/rejectBindApplication", FORM, "view=AUDITING&weChatUserId=" + wangwu)).getString("status"));
        assertEquals("Binding rejected", lastSentTo("wangwu").getJSONObject("textcard").getString("title"));
        assertEquals("500", JSON.parseObject(post("/bind/rejectBindApplication", FORM, "view=AUDITING&weChatUserId=" + wangwu)).getString("status"));
        // An empty jiraUserKey answers "400", and wangwu stays unbound.
        assertEquals("400", JSON.parseObject(post("/bind/approveAndDoBindForWeChatUser", FORM,
                "weChatUserId=wangwu&jiraUserKey=&jiraUserName=x&jiraUserEmail=x")).getString("status"));
        assertEquals(0, bindState(wangwu));
    }

    @Test
    public void trackerUserListsAndVersion() throws Exception {
        String zhangsan = CryptoUtil.encodeSrc("zhangsan");
        // zhangsan has approveState true, and both listings hold three tracker users.
        JSONObject all = JSON.parseObject(get("/wechat/getAllJiraUsers?weChatUserId=" + zhangsan));
        assertTrue(all.getBooleanValue("approveState"));
        assertEquals(3, all.getJSONArray("jiraUserList").size());
        assertEquals(3, JSON.parseArray(get("/wechat/getAllJiraUsersIsBind?weChatUserId=" + zhangsan)).size());
        JSONObject found = JSON.parseObject(get("/wechat/getAllJiraUsersByQuery?query=wangwu&weChatUserId=" + CryptoUtil.encodeSrc("lisi")));
        assertEquals("JIRAUSER10200", found.getJSONArray("jiraUserList").getJSONObject(0).getString("jiraUserKey"));
        // The version JSON comes wrapped in the function named by callback.
        assertEquals("cb({\"version\":\"100\"})", get("/bind/getVersion?callback=cb"));
    }
}
