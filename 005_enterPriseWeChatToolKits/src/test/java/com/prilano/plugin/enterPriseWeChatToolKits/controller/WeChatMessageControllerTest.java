/*
 * Posts to the app's sendMessage push API for wangwu and checks the last chat message he was sent.
 * cardText "1" yields a text message whose content is the title, a blank line and the body;
 * cardText "0" with a urlLink yields a text card with that title and link.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static com.prilano.plugin.enterPriseWeChatToolKits.controller.BindControllerTest.lastSentTo;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The push API sends a text or a text card to a chat user.
 */
public class WeChatMessageControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    @Test
    public void pushSendsTextOrCard() throws Exception {
        // Ends with a comma so that each call appends its own cardText and the closing brace.
        String push = "{\"appUserId\":\"wangwu\",\"bodyInfo\":\"SD-1 is done\",\"titleInfo\":\"Request\",\"country\":\"US\",\"language\":\"en\",";
        // Success is reported as status 200 in the body.
        assertEquals("{\"status\":200}", post("/wechatmessage/sendMessage", "application/json", push + "\"cardText\":\"1\"}"));
        JSONObject text = lastSentTo("wangwu");
        assertEquals("text", text.getString("msgtype"));
        assertEquals("Request\n\nSD-1 is done", text.getJSONObject("text").getString("content"));

        post("/wechatmessage/sendMessage", "application/json", push + "\"cardText\":\"0\",\"urlLink\":\"http://localhost/r/1\"}");
        JSONObject card = lastSentTo("wangwu").getJSONObject("textcard");
        assertEquals("Request", card.getString("title"));
        assertEquals("http://localhost/r/1", card.getString("url"));
    }
}
