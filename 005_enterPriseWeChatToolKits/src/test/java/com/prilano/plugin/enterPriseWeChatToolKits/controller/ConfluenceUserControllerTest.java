/*
 * Runs the OAuth request, authorize and access steps against the wiki server, then the link and
 * proxy endpoints. The access token is empty until a real verifier is given. The verifier is
 * scraped from the authorize page, and tokenValueInt must store it under the
 * jiraAdminAccessTokenConfluence property.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wiki administrator's OAuth dance against the wiki stand-in, the stored token, and the wiki page links.
 */
public class ConfluenceUserControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    @Test
    public void oauthDanceStoresTheWikiToken() throws Exception {
        JSONObject request = JSON.parseObject(get("/confluenceUser/getAdminRequestToken"));
        String token = request.getString("requestToken");
        assertEquals("", JSON.parseObject(get("/confluenceUser/getAdminAccessToken/" + token + "/unconfirmed")).getString("accessToken"));
        // (?s) lets .* span line breaks, so only the text inside the element with id "verifier" is
        // kept.
        String verifier = get(request.getString("authorizeUrl")).replaceAll("(?s).*id=\"verifier\">([^<]*)<.*", "$1");
        String access = JSON.parseObject(get("/confluenceUser/getAdminAccessToken/" + token + "/" + verifier)).getString("accessToken");
        assertTrue(access.length() > 10);
        get("/confluenceUser/tokenValueInt/" + access);
        assertEquals(access, PropertiesFileUtils.getValueByKey("jiraAdminAccessTokenConfluence"));
    }

    @Test
    public void wikiPagesAreLinkedAndProxied() throws Exception {
        String wiki = StandinApp.tracker.baseUrl() + "/wiki";
        // Page id 42 becomes a remotepageview link under the wiki base.
        assertEquals(wiki + "/plugins/servlet/remotepageview?pageId=42", JSON.parseObject(get("/confluenceInfo/getConfluenceKey?id=42")).getString("url"));
        // %3F and %3D keep the ? and = inside the url parameter instead of splitting the outer
        // query.
        String page = get("/confluenceInfo/getConfluenceInfo?url=" + wiki + "/plugins/servlet/remotepageview%3FpageId%3D42");
        assertTrue(page, page.contains("href=\"" + wiki + "/pages/viewpage.action?pageId=42\""));
    }
}
