/*
 * Asks the app to create a group chat for a request's users and send to it, then checks the chats
 * the chat server recorded. Before binding, the class waits for syncUser to read 2, the value the
 * user tests treat as a finished sync. The positive test binds wangwu to JIRAUSER10200 only for
 * its own duration and unbinds in finally, so that other tests still see wangwu as unbound.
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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A group chat for a request's bound users, and messages to it.
 */
public class WeChatGroupChatControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
        StandinApp.await(() -> "2".equals(PropertiesFileUtils.getValueByKey("syncUser")));
    }

    @Test
    public void groupChatOfBoundUsersIsCreatedAndMessaged() throws Exception {
        // Binding URLs take the user id in CryptoUtil.encodeSrc form.
        String wangwu = CryptoUtil.encodeSrc("wangwu");
        get("/wechat/applyBinding/" + wangwu);
        // Form-encoded approval in the AUDITING view binds the chat user to customer1.
        post("/bind/approveAndDoBindForWeChatUser", "application/x-www-form-urlencoded",
                "view=AUDITING&weChatUserId=" + wangwu + "&jiraUserKey=JIRAUSER10200&jiraUserName=customer1&jiraUserEmail=wangwu@example.com");
        try {
            // The reporter JIRAUSER10000 is zhangsan's tracker user and is added next to the
            // listed keys.
            JSONObject created = JSON.parseObject(post("/WeChatGroupChat/createGroupChat", "application/json",
                    "{\"userKey\":[\"JIRAUSER10200\"],\"reporter\":\"JIRAUSER10000\",\"title\":\"SD-7\"}"));
            assertEquals(200, created.getIntValue("code"));
            JSONObject chat = JSON.parseArray(get(StandinApp.chat.baseUrl() + "/standin/chats")).getJSONObject(0);
            // Sorted because member order is not part of the contract; the list holds the bound
            // user plus the reporter.
            assertEquals("[wangwu, zhangsan]", chat.getJSONArray("userlist").toJavaList(String.class).stream().sorted().collect(java.util.stream.Collectors.toList()).toString());
            // The reporter owns the chat.
            assertEquals("zhangsan", chat.getString("owner"));
            // On success the chat server's ok reply is returned unchanged.
            assertEquals("{\"errcode\":0,\"errmsg\":\"ok\"}", get("/WeChatGroupChat/sendMessageToGroupChat?chatid=" + chat.getString("chatid") + "&title=SD-7"));
            // For an unknown chat id, the chat server's error code is passed through in the body.
            assertTrue(get("/WeChatGroupChat/sendMessageToGroupChat?chatid=none&title=x").contains("86003"));
        } finally {
            get("/wechat/ubBind/" + wangwu);
        }
    }

    @Test
    public void tooFewBoundUsersMakeNoChat() throws Exception {
        // JIRAUSER99 is unbound, so only the reporter is left and creation fails with code 500; a
        // missing userKey fails the same way.
        assertEquals(500, JSON.parseObject(post("/WeChatGroupChat/createGroupChat", "application/json",
                "{\"userKey\":[\"JIRAUSER99\"],\"reporter\":\"JIRAUSER10000\"}")).getIntValue("code"));
        assertEquals(500, JSON.parseObject(post("/WeChatGroupChat/createGroupChat", "application/json", "{\"reporter\":\"JIRAUSER10000\"}")).getIntValue("code"));
    }
}
