/*
 * Plays conversations with the chat bot. say has the chat server encrypt a user's message, post it
 * to the app's receivedMessage call-back and hand back the reply, so every step makes the full
 * encrypted round trip. The app keeps menu state per user; each test sends "0" first to reach the
 * home menu and then steps through numbered choices. Outcomes are also checked in the tracker's
 * service-desk data and in the last chat message sent to a user, read through lastSentTo.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.base;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.chat;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static com.prilano.plugin.enterPriseWeChatToolKits.controller.BindControllerTest.lastSentTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.servers.tracker.ServiceDeskData;

/**
 * The chat bot on the call-back URL, driven by the chat stand-in posting encrypted user messages.
 */
public class WeChatBotTest {

    /**
     * Start of the home menu prompt; replies are checked with startsWith because the menu items
     * follow it.
     */
    private static final String HOME = "您需要什么帮助,请输入你要操作的序号？";

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    /** The bot's decrypted reply text to the user's message. */
    private static String say(String user, String content) throws Exception {
        JSONObject request = new JSONObject();
        // The chat server posts to this URL, so it must point at the app's call-back.
        request.put("url", base + "/wechatmessage/receivedMessage");
        request.put("userid", user);
        request.put("content", content);
        // Goes to the chat server's /standin/callback/message endpoint, not to the app directly.
        JSONObject reply = JSON.parseObject(post(chat.baseUrl() + "/standin/callback/message", "application/json", request.toJSONString()));
        // The whole reply is the failure message, so a missing reply key shows what came back
        // instead.
        assertTrue(reply.toJSONString(), reply.containsKey("reply"));
        // The raw XML reply must name wwstandin0001, the corp id that the config endpoint returns
        // as sCorpID, as FromUserName.
        assertTrue(reply.getString("reply").contains("<FromUserName><![CDATA[wwstandin0001]]></FromUserName>"));
        return reply.getString("content");
    }

    @Test
    public void quickCreateThroughThePortalStepsCreatesARequest() throws Exception {
        // Path: 0 opens home, 1 lists request types, the word 门户 switches to portals, then 1 picks
        // a portal, 1 a group, 1 the type New monitor's list entry, and finally the field prompt.
        assertTrue(say("zhangsan", "0").startsWith(HOME));
        assertTrue(say("zhangsan", "1").contains("1. Laptop repair"));
        assertTrue(say("zhangsan", "门户").contains("2. HR"));
        assertTrue(say("zhangsan", "1").contains("1. Hardware\n\n2. Accounts"));
        assertTrue(say("zhangsan", "1").contains("2. New monitor"));
        assertTrue(say("zhangsan", "1").contains("Summary\n\nDescription"));
        // Text before # becomes the summary and text after it the description; on success the bot
        // returns to the home menu.
        assertTrue(say("zhangsan", "Laptop broken#It does not start").startsWith(HOME));

        List<JSONObject> requests = StandinApp.tracker.state(ServiceDeskData.class).requests;
        // Takes the last request, which is the one just created.
        JSONObject created = requests.get(requests.size() - 1);
        assertEquals("11", created.getString("requestTypeId"));
        // admin is the tracker user that zhangsan is bound to.
        assertEquals("admin", created.getString("userName"));
        assertEquals("It does not start", created.getJSONObject("fieldValues").getString("description"));
        // A card sent to zhangsan links to the new request through the requestId at the end of its
        // URL.
        assertTrue(lastSentTo("zhangsan").getJSONObject("textcard").getString("url").endsWith("&requestId=" + created.getString("requestId")));
    }

    @Test
    public void menuRejectsWrongNumbersAndGroupsAreNumberedFromOne() throws Exception {
        say("zhangsan", "0");
        // At the home menu, 7 is out of range and gets exactly this error text.
        assertEquals("输入错误，请输入对应序号", say("zhangsan", "7"));
        say("zhangsan", "1");
        say("zhangsan", "门户");
        // There are two groups, so 3 is rejected; only the first line is compared because the
        // group list follows it.
        assertEquals("输入错误，请重新输入对应序号", say("zhangsan", "3").split("\n")[0]);
        // Choosing 2 then opens the HR group, which shows that the groups are numbered from 1.
        assertTrue(say("zhangsan", "2").contains("1. Leave"));
    }

    @Test
    public void knowledgeBaseShowsEveryHitOnce() throws Exception {
        say("zhangsan", "0");
        say("zhangsan", "2");
        // Search hits are numbered as "1." with no space, unlike the menus.
        assertTrue(say("zhangsan", "VPN").contains("1.VPN access"));
        assertTrue(say("zhangsan", "1").startsWith(HOME));
        // Picking a hit returns to home and sends a card titled 查看详情.
        assertEquals("查看详情", lastSentTo("zhangsan").getJSONObject("textcard").getString("title"));
        say("zhangsan", "2");
        String none = say("zhangsan", "printer");
        // Equal first and last positions mean the failure text appears at most once; this also
        // holds when it is absent, since both are then -1.
        assertEquals(none.indexOf("查询失败"), none.lastIndexOf("查询失败"));
    }

    @Test
    public void unboundUsersAreToldToBindAndBadSignaturesAreRefused() throws Exception {
        // wangwu is unbound, so the reply starts with the bind notice and a card links to
        // /wechat/index with a code.
        assertTrue(say("wangwu", "hello").startsWith("当前帐号暂未绑定"));
        assertTrue(lastSentTo("wangwu").getJSONObject("textcard").getString("url").contains("/wechat/index?code=FPUV"));
        // A post with a bad signature, sent straight to the app, is answered with text starting
        // 解密失败 rather than an error status.
        String refused = post("/wechatmessage/receivedMessage?msg_signature=00&timestamp=1&nonce=2", "text/xml", "<xml><Encrypt><![CDATA[AAAA]]></Encrypt></xml>");
        assertTrue(refused, refused.startsWith("解密失败"));
        // The chat server's URL verification of the call-back must succeed.
        assertEquals("{\"verified\":true}", StandinApp.get(chat.baseUrl() + "/standin/callback/verify?url=" + base + "/wechatmessage/receivedMessage"));
    }
}
