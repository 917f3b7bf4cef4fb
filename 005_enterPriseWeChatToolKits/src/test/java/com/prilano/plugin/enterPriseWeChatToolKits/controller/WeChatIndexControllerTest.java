/*
 * Checks the H5 entry points. The root path redirects to /wechat/index, which serves a warning
 * page when there is no valid licence. The chat OAuth authorize flow yields a code that resolves
 * to a user once. Also checked are the URL-safe user-id encoding and that tracker HTTP errors
 * surface from AtlassianOAuthClient as OAuthProblemException carrying the status. call returns the
 * raw status, Location and body, so redirects are inspected rather than followed.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.base;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.call;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.chat;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.Reply;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WeChatUserUtil;

import net.oauth.OAuthProblemException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The H5 entry page, its licence gate and, behind the gate, the chat sign-in.
 */
public class WeChatIndexControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    @Test
    public void entryShowsTheWarningPageWithoutAValidLicence() throws Exception {
        // The root path redirects to the index page under the app's context path.
        assertTrue(call("GET", "/", null, null).location.endsWith("/weChatToolKits/wechat/index"));
        // Both without a code and with any code the same warning page comes back, so the licence
        // check comes before the code is used.
        for (String query : new String[]{"", "?code=anything"}) {
            Reply page = call("GET", "/wechat/index" + query, null, null);
            assertEquals(200, page.status);
            assertTrue(page.body, page.body.contains("<title>warning</title>"));
            assertTrue(page.body, page.body.contains("There is no valid licence"));
        }
    }

    @Test
    public void signInCodeGivesTheChatUserOnce() throws Exception {
        // The chat server answers authorize with a 302 to the redirect_uri carrying the code.
        Reply authorize = call("GET", chat.baseUrl() + "/connect/oauth2/authorize?appid=wwstandin0001&redirect_uri=" + base
                + "/wechat/index&response_type=code&scope=snsapi_base&state=0", null, null);
        assertEquals(302, authorize.status);
        assertTrue(authorize.location, authorize.location.startsWith(base + "/wechat/index?code="));
        // Extracts the code value up to the next & or the end of the URL.
        String code = authorize.location.replaceAll(".*code=([^&]*).*", "$1");
        assertEquals("zhangsan", WeChatUserUtil.getUserIdByCode(code));
        // A second lookup of the same code gives null, so each code can be used once.
        assertNull(WeChatUserUtil.getUserIdByCode(code));
    }

    @Test
    public void userIdsInLinksAreUrlSafeAndReversible() {
        // The input mixes a dot, an @ and a non-ASCII character; the encoded form uses only
        // letters, digits, _ and -.
        String encoded = CryptoUtil.encodeSrc("zhang.san@例");
        assertTrue(encoded, encoded.matches("[A-Za-z0-9_-]+"));
        assertEquals("zhang.san@例", CryptoUtil.decodeTarget(encoded));
        // A prefixed character makes the input undecodable, and the result is null rather than an
        // exception.
        assertNull(CryptoUtil.decodeTarget("x" + encoded));
    }

    @Test
    public void trackerErrorsReachTheCallerAsOAuthProblems() throws Exception {
        // Built from the consumer key and private key in the settings and from the tracker base
        // URL.
        AtlassianOAuthClient client = new AtlassianOAuthClient(PropertiesFileUtils.getValueByKey("consumerKey"),
                PropertiesFileUtils.getValueByKey("consumerPrivateKey"), tracker.baseUrl(), null);
        try {
            // The path does not exist; fail() fires if no exception is thrown.
            client.doGetToJson(tracker.baseUrl() + "/rest/prilano-WeChatWork/latest/no/such", "standin-admin-token");
            fail();
        } catch (OAuthProblemException e) {
            // The tracker's 404 is carried as the problem's HTTP status.
            assertEquals(404, e.getHttpStatusCode());
        }
    }
}
