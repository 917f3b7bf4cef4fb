/*
 * Runs the three steps of an OAuth setup for a Confluence admin account, reading the base URL,
 * consumer key and private key from the properties file on each call. getAdminRequestToken obtains
 * a request token, saves its secret in the token store keyed by the token, and returns the token,
 * secret and authorization URL. After the admin authorizes and gets a verifier,
 * getAdminAccessToken looks the secret up by the same key and exchanges token and verifier for an
 * access token. tokenValueInt then writes that value to the jiraAdminAccessTokenConfluence
 * property. Every endpoint catches its exceptions and returns the same JSON keys with empty values
 * instead.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.TokenSecretVerifierHolder;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description 描述: 设置 Confluence 管理员用户
 */
@Controller
@RequestMapping(value = "/confluenceUser")
public class ConfluenceUserController {

    private static final Logger log = Logger.getLogger(ConfluenceUserController.class);

    /**
     * Callback given to the client in the access-token exchange; the request-token step passes
     * "oob" instead.
     */
    private static final String CALLBACK_URI = "http://consumer/callback";

    /**
     * 获取confluenceAdminToken
     *
     * @param response 回复
     * @return 用户 Token 详情
     * @throws JSONException 异常
     */
    @RequestMapping(value = "/getAdminRequestToken", produces = "text/plain;charset=utf-8")
    @ResponseBody
    public String getAdminRequestToken(HttpServletResponse response) throws JSONException {
        log.info("getRequestToken ============================");
        // Lets pages from any origin read this response and keeps caches from storing the freshly
        // issued token.
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        try {
            String jiraBaseUrl = PropertiesFileUtils.getValueByKey("confluenceBaseUrl");
            String consumerKey = PropertiesFileUtils.getValueByKey("consumerKey");
            String consumerPrivateKey = PropertiesFileUtils.getValueByKey("consumerPrivateKey");
            // If any of the three settings is empty, control falls through to the empty-values
            // JSON below without logging an error.
            if (StringUtils.isNotEmpty(jiraBaseUrl) && StringUtils.isNotEmpty(consumerKey) && StringUtils.isNotEmpty(consumerPrivateKey)) {
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, "oob");
                log.info("jiraBaseUrl:" + jiraBaseUrl);
                log.info("jiraBaseUrl:" + jiraBaseUrl);
                TokenSecretVerifierHolder requestToken = jiraoAuthClient.getRequestToken();
                String authorizeUrl = jiraoAuthClient.getAuthorizeUrlForToken(requestToken.token);
                log.info("requestToken is " + requestToken.token);
                log.info("Retrieved request token. go to " + authorizeUrl);
                // The prefix plus the token forms the key that getAdminAccessToken reads back, so
                // both places need the identical format.
                PropertiesFileUtils.createOrUpdateToken("requestToken-secret-weChatUserId---" + requestToken.token, requestToken.secret);
                return new JSONObject().put("requestToken", requestToken.token).put("tokenSecret", requestToken.secret).put("authorizeUrl", authorizeUrl).toString();
            }
        } catch (Exception e) {
            log.error(" getAdminRequestToken ==> ", e);
        }
        // Reached when a setting is missing or any exception was caught above.
        return new JSONObject().put("requestToken", "").put("tokenSecret", "").put("authorizeUrl", "").toString();
    }

    /**
     * 获取accessToken
     *
     * @param requestToken token
     * @param verifier     校验
     * @return accessToken
     * @throws JSONException 异常
     */
    @RequestMapping(value = "/getAdminAccessToken/{requestToken}/{verifier}", produces = "text/plain;charset=utf-8")
    @ResponseBody
    public String getAdminAccessToken(@PathVariable("requestToken") String requestToken, @PathVariable("verifier") String verifier) throws JSONException {
        log.info("requestToken = " + requestToken + " verifier = " + verifier);
        try {
            String jiraBaseUrl = PropertiesFileUtils.getValueByKey("confluenceBaseUrl");
            String consumerKey = PropertiesFileUtils.getValueByKey("consumerKey");
            String consumerPrivateKey = PropertiesFileUtils.getValueByKey("consumerPrivateKey");
            if (StringUtils.isNotEmpty(jiraBaseUrl) && StringUtils.isNotEmpty(consumerKey) && StringUtils.isNotEmpty(consumerPrivateKey)) {
                // Same key format as written in getAdminRequestToken; a token never issued there
                // is looked up under a key that was never written.
                String secret = PropertiesFileUtils.getValueByKeyToken("requestToken-secret-weChatUserId---" + requestToken);
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, CALLBACK_URI);
                // The verifier is the value the admin receives after approving at the authorizeUrl
                // returned earlier.
                String accessToken = jiraoAuthClient.swapRequestTokenForAccessToken(requestToken, secret, verifier);
                return new JSONObject().put("accessToken", accessToken).toString();
            }
        } catch (Exception e) {
            log.error(" 系统异常 ==> ", e);
        }
        return new JSONObject().put("accessToken", "").toString();
    }

    /**
     * 插入 Token
     *
     * @param tokenValue token
     * @return 结果
     * @throws JSONException 异常
     */
    @RequestMapping(value = "/tokenValueInt/{tokenValue}", produces = "text/plain;charset=utf-8")
    @ResponseBody
    public String tokenValueInt(@PathVariable("tokenValue") String tokenValue) throws JSONException {
        log.info(String.format("tokenValue = %s  ", tokenValue));
        try {
            // Stores the path value as given, without checking it; the JSON echoes the stored
            // value back.
            PropertiesFileUtils.createOrUpdate("jiraAdminAccessTokenConfluence", tokenValue);
            return new JSONObject().put("jiraAdminAccessTokenConfluence", tokenValue).toString();
        } catch (Exception e) {
            log.error(" 系统异常 ==> ", e);
        }
        return new JSONObject().put("jiraAdminAccessTokenConfluence", "").toString();
    }


}
