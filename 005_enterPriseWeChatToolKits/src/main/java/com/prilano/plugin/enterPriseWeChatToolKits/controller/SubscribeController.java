/*
 * Adds or removes a user as a watcher of a Jira issue through the Jira REST watchers endpoint.
 * Each call builds a new AtlassianOAuthClient from the configured consumer key and private key,
 * and signs the request with the configured admin access token. Both handlers check their
 * parameters, make one HTTP call and turn the outcome into a small JSON object holding a string
 * status and a localized message. A Jira 204 becomes "204"/"ok", and a 401 response or an
 * exception whose text contains "401" becomes "401". Any other code or exception becomes "500",
 * and an empty user name yields "400" without calling Jira.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.oauth.OAuthException;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/watchers")
public class SubscribeController {

    private final static Logger logger = Logger.getLogger(SubscribeController.class);

    /**
     * Base URL of the Jira instance; every request URL is built by appending a REST path to it.
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    @Value("${consumerKey}")
    private String consumerKey;

    /**
     * Passed with consumerKey to each new AtlassianOAuthClient.
     */
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * The same token is used for every call, whatever userName the request names.
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    @RequestMapping(value = "/subscribe", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String subscribe(@RequestParam String userName, @RequestParam Long issueId) throws JSONException {
        logger.info(String.format("userName = %s issueId = %s ", userName, issueId));
        // Spring rejects a request that leaves out a required parameter before it reaches this
        // line, so this check mainly turns an empty userName into the 400 response at the end.
        if (userName != null && !"".equals(userName) && issueId != null) {
            try {
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
                // the request body is the user name as a JSON string
                userName = JSONObject.quote(userName);
                // The length is measured on the same UTF-8 bytes that are streamed below, so the
                // declared length matches the body. For bob the quoted body is "bob" with its
                // quotes, which is 5 bytes.
                long contentLength = new StringEntity(userName, "UTF-8").getContentLength();
                int value = jiraoAuthClient.doPost_onlyReturnResponseCode(jiraBaseUrl + "/rest/api/2/issue/" + issueId + "/watchers", jiraAdminAccessToken,
                        new ByteArrayInputStream(userName.getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
                // Only 204 counts as success; any other code, including other 2xx codes, falls to
                // the 500 branch.
                if (value == 204) {
                    return new JSONObject().put("status", "204").put("msg", "ok").toString();
                } else if (value == 401) {
                    logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.watchers.subscribe.tip-1") + "！");
                    return new JSONObject().put("status", "401").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.watchers.subscribe.tip-1") + "！").toString();
                }else {
                    logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！");
                    return new JSONObject().put("status", "500").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
                }
            } catch (OAuthException | IOException | URISyntaxException e) {
                logger.error(" subscribe failed!!! ==> ", e);
                // Exceptions are sorted only by their text: any whose toString contains 401 maps
                // to 401, and all others map to 500.
                if(e.toString().contains("401")){
                    return new JSONObject().put("status", "401").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.watchers.subscribe.tip-1") + "！").toString();
                }
                return new JSONObject().put("status", "500").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
            }
        }
        return new JSONObject().put("status", "400").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.paramError") + "！").toString();
    }

    @RequestMapping(value = "/unSubscribe", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String unSubscribe(@RequestParam String userName, @RequestParam Long issueId) throws JSONException {
        logger.info(String.format("userName = %s issueId = %s ", userName, issueId));
        if (userName != null && !"".equals(userName) && issueId != null) {
            try {
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
                // The user goes in the query string, URL-encoded, so a name like a b is sent as
                // a+b.
                int value = jiraoAuthClient.doDelete(jiraBaseUrl + "/rest/api/2/issue/" + issueId + "/watchers?username=" + URLEncoder.encode(userName, "UTF-8"), jiraAdminAccessToken);
                if (value == 204) {
                    return new JSONObject().put("status", "204").put("msg", "ok").toString();
                } else if (value == 401) {
                    logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.watchers.subscribe.tip-1") + "！");
                    return new JSONObject().put("status", "401").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.watchers.subscribe.tip-1") + "！").toString();
                } else {
                    logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！");
                    return new JSONObject().put("status", "500").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
                }
            } catch (OAuthException | IOException | URISyntaxException e) {
                logger.error(" unSubscribe failed!!! ==> ", e);
                if(e.toString().contains("401")){
                    return new JSONObject().put("status", "401").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.watchers.subscribe.tip-1") + "！").toString();
                }
                return new JSONObject().put("status", "500").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
            }
        }
        return  new JSONObject().put("status", "400").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.paramError") + "！").toString();
    }

}
