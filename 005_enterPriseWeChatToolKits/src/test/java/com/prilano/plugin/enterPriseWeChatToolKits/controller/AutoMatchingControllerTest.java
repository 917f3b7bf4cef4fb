/*
 * Calls the auto-matching endpoint with one chat rule and one tracker rule. matches collects each
 * result as chatUserId=userKey into a sorted set, so the string compared does not depend on
 * response order. Setup waits until the syncUser property reads "2" before any call.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unbound chat users (zhangsan is bound) matched to tracker users by each rule pair.
 */
public class AutoMatchingControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
        StandinApp.await(() -> "2".equals(PropertiesFileUtils.getValueByKey("syncUser")));
    }

    private static Set<String> matches(String weChatRule, String jiraRule) throws Exception {
        Set<String> pairs = new TreeSet<>();
        JSON.parseArray(get("/autoMatching/getAutoMatchingData?weChatRule=" + weChatRule + "&jiraRule=" + jiraRule)).forEach(m ->
                pairs.add(((JSONObject) m).getJSONObject("weChatUser").getString("weChatUserId") + "=" + ((JSONObject) m).getJSONObject("jiraUser").getString("userKey")));
        return pairs;
    }

    @Test
    public void eachRulePairMatchesOnlyItsFields() throws Exception {
        // NAME with DISPLAY_NAME and EMAIL with EMAIL both pair lisi and wangwu. The crossed pairs
        // NAME/USERNAME and EMAIL/DISPLAY_NAME give an empty set.
        assertEquals("[lisi=JIRAUSER10100, wangwu=JIRAUSER10200]", matches("NAME", "DISPLAY_NAME").toString());
        assertEquals("[lisi=JIRAUSER10100, wangwu=JIRAUSER10200]", matches("EMAIL", "EMAIL").toString());
        assertEquals("[]", matches("NAME", "USERNAME").toString());
        assertEquals("[]", matches("EMAIL", "DISPLAY_NAME").toString());
    }
}
