/*
 * Reads and changes links between WeChat users and Jira users by calling REST endpoints at
 * jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/...". Each call builds a new
 * AtlassianOAuthClient from the consumer key and private key and passes the one configured admin
 * access token. Lookups either send a GET with a parameter map or POST a small JSON body, then
 * pull the response's "values" field into WeChatAndJiraUserBean objects with fastjson. Bind,
 * unbind and reject POST a JSON body and read the reply text as a boolean. Calls share no state
 * beyond the injected configuration values.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.oauth.OAuthException;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WeChatAndJiraUserServiceImpl implements WeChatAndJiraUserService {
    private static final Logger log = Logger.getLogger(WeChatAndJiraUserServiceImpl.class);
    @Value("${sCorpID}")
    private String sCorpID;

    @Value("${secret}")
    private String secret;

    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;
    @Value("${consumerKey}")
    private String consumerKey;
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;
    /**
     * Every remote call in this class sends this same token, whichever WeChat or Jira user the
     * request is about.
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;
    /**
     * Joined to jiraBaseUrl and the endpoint path by plain string concatenation, so any separating
     * slashes must already be in the configured values.
     */
    @Value("${pluginBaseUrl}")
    private String pluginBaseUrl;


    @Override
    public boolean createOrUpdateByWeChatUserId(WeChatAndJiraUserBean weChatAndJiraUser) {
        return false;
    }

    @Override
    public boolean createOrUpdateByJiraUserKey(WeChatAndJiraUserBean weChatAndJiraUser) {
        return false;
    }

    @Override
    public WeChatAndJiraUserBean getWeChatAndJiraUserByJiraUserEmail(String jiraUserEmail) {
        return null;
    }

    @Override
    public boolean updateJiraAccessToken(String weChatUserId, String jiraAccessToken) {
        return false;
    }

    @Override
    public Map<String, WeChatAndJiraUserBean> getMapforWeChatAndJiraUser() {

        // The same URL goes to the client constructor and to the GET call, so both work from one
        // address.
        String newUrl = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/getMapforWeChatAndJiraUser";
        AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, newUrl, null);
        // An empty map sends no query parameters to this endpoint.
        Map<String, Object> params = new HashMap<>();
        try {
            String result = client.doGetToJson(newUrl, jiraAdminAccessToken, params);
            // The map is parsed with its full generic type, so values are WeChatAndJiraUserBean.
            Map<String, WeChatAndJiraUserBean> map = JSONObject.parseObject(result, new TypeReference<Map<String, WeChatAndJiraUserBean>>() {
            });
            return map;
        } catch (JSONException | IOException | OAuthException | URISyntaxException e) {
            e.printStackTrace();
        }
        // Reached only after a caught failure, so callers get null rather than an empty map and
        // must check for it.
        return null;
    }

    @Override
    public List<WeChatAndJiraUserBean> getApproveStateInfo() {
        return null;
    }

    @Override
    public List<WeChatAndJiraUserBean> getNotBindUser(String query) {
        String newUrl = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/getNotBindUser";
        AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, newUrl, null);
        Map<String, Object> params = new HashMap<>();
        // A null query and an empty query are handled the same way, so the "query" parameter is
        // always sent; for example, null gives {query: ""}.
        if (query != null && !"".equals(query)) {
            params.put("query", query);
        } else {
            params.put("query", "");
        }
        try {
            String result = client.doGetToJson(newUrl, jiraAdminAccessToken, params);
            JSONObject resultObject = JSONObject.parseObject(result);
            // The "values" field is turned back into JSON text so that parseArray can bind each
            // element to the bean class.
            String str = JSONObject.toJSONString(resultObject.get("values"));
            List<WeChatAndJiraUserBean> weChatAndJiraUserBeans = JSONArray.parseArray(str, WeChatAndJiraUserBean.class);
            return weChatAndJiraUserBeans;
        } catch (JSONException | IOException | OAuthException | URISyntaxException e) {
            log.error("getNotBindUser---->", e);
        }
        // After the error is logged, null is returned, so callers cannot tell a failed request
        // from a missing result.
        return null;
    }

    @Override
    public boolean bindUser(String weChatUserId, String jiraUserKey) throws URISyntaxException, OAuthException, JSONException, IOException {
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/bindUser";
        JSONObject jo = new JSONObject();
        jo.put("weChatUserId", weChatUserId);
        jo.put("jiraUserKey", jiraUserKey);
        // The length counts UTF-8 bytes, not characters, so it matches the bytes sent below; a
        // non-ASCII character adds more than one byte.
        long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        // doPostNew returns the raw reply text instead of the JSON-oriented form used by the
        // lookups.
        String result = jiraoAuthClient.doPostNew(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));

        // parseBoolean is true only for the text "true" in any letter case; any other reply,
        // including null, gives false.
        return Boolean.parseBoolean(result);
    }

    @Override
    public List<WeChatAndJiraUserBean> getWeChatAndJiraUser(String weChatUserId) throws URISyntaxException, OAuthException, JSONException, IOException {
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/getWeChatUerById";

        JSONObject jo = new JSONObject();
        jo.put("weChatUserId", weChatUserId);
        // For example, the body {"weChatUserId":"ab"} is 21 bytes, and that figure is sent as the
        // content length.
        long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        String result = jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
        // As in the by-ID lookup below, "values" holds one object; it is returned as a list.
        JSONObject resultObject = JSONObject.parseObject(result);
        WeChatAndJiraUserBean weChatAndJiraUserBean = JSONObject.parseObject(JSONObject.toJSONString(resultObject.get("values")), WeChatAndJiraUserBean.class);
        List<WeChatAndJiraUserBean> weChatAndJiraUserBeans = new ArrayList<>();
        // If nothing is parsed, the list stays empty and never holds a null element.
        if (weChatAndJiraUserBean != null) {
            weChatAndJiraUserBeans.add(weChatAndJiraUserBean);
        }
        return weChatAndJiraUserBeans;
    }

    @Override
    public List<WeChatAndJiraUserBean> getWeChatAndJiraUserByBindAndApprove() throws URISyntaxException, OAuthException, JSONException, IOException {
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/getWeChatAndJiraUserByBindAndApprove";
        // The client is built outside the try block; only the request and parsing errors are
        // caught and turned into a null result.
        AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        Map<String, Object> params = new HashMap<>();
        try {

            // No parameters are sent; the endpoint's own filtering decides which users come back.
            String result = client.doGetToJson(url, jiraAdminAccessToken, params);
            JSONObject resultObject = JSONObject.parseObject(result);
            String str = JSONObject.toJSONString(resultObject.get("values"));

            List<WeChatAndJiraUserBean> weChatAndJiraUserBeans = JSONArray.parseArray(str, WeChatAndJiraUserBean.class);
            return weChatAndJiraUserBeans;
        } catch (JSONException | IOException | OAuthException | URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public WeChatAndJiraUserBean getWeChatAndJiraUserByWeChatUserId(String weChatUserId) throws URISyntaxException, OAuthException, JSONException, IOException {
        // Same endpoint and body as the list-returning lookup above, but the single bean is
        // returned directly and may be null.
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/getWeChatUerById";
        JSONObject jo = new JSONObject();
        jo.put("weChatUserId", weChatUserId);
        long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        String result = jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
        JSONObject resultObject = JSONObject.parseObject(result);
        // Re-serializing "values" lets fastjson map its fields onto the bean by name.
        String s = JSONObject.toJSONString(resultObject.get("values"));
        WeChatAndJiraUserBean weChatAndJiraUserBeans = JSONObject.parseObject(s, WeChatAndJiraUserBean.class);
        return weChatAndJiraUserBeans;
    }

    @Override
    public WeChatAndJiraUserBean getWeChatAndJiraUserByJiraUserKey(String jiraUserKey) throws URISyntaxException, OAuthException, JSONException, IOException {
        // Same request shape as the WeChat-ID lookup, but keyed by jiraUserKey against a different
        // endpoint.
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/getWeChatUerByJiraUserKey";
        JSONObject jo = new JSONObject();
        jo.put("jiraUserKey", jiraUserKey);
        long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        String result = jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
        JSONObject resultObject = JSONObject.parseObject(result);
        String s = JSONObject.toJSONString(resultObject.get("values"));
        WeChatAndJiraUserBean weChatAndJiraUserBeans = JSONObject.parseObject(s, WeChatAndJiraUserBean.class);
        return weChatAndJiraUserBeans;
    }

    @Override
    public List<WeChatAndJiraUserBean> getWeChatAndJiraUser() {

        // Asks for every stored link; on a caught error the method returns null, not an empty
        // list.
        String newUrl = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/getAllWeChatAndJiraUser";
        AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, newUrl, null);
        Map<String, Object> params = new HashMap<>();
        try {
            String result = client.doGetToJson(newUrl, jiraAdminAccessToken, params);

            JSONObject resultObject = JSONObject.parseObject(result);
            String str = JSONObject.toJSONString(resultObject.get("values"));
            List<WeChatAndJiraUserBean> weChatAndJiraUserBeans = JSONArray.parseArray(str, WeChatAndJiraUserBean.class);
            return weChatAndJiraUserBeans;
        } catch (JSONException | IOException | OAuthException | URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean doUnBind(String weChatUserId) throws URISyntaxException, OAuthException, JSONException, IOException {

        // Same shape as bindUser, but the body carries only the WeChat user ID.
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/doUnBind";
        JSONObject jo = new JSONObject();
        jo.put("weChatUserId", weChatUserId);
        long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        String result = jiraoAuthClient.doPostNew(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));

        return Boolean.parseBoolean(result);
    }

    @Override
    public boolean rejectBindApplication(String weChatUserId) throws URISyntaxException, OAuthException, JSONException, IOException {
        // Same request shape as doUnBind, sent to the reject endpoint; the boolean comes from the
        // reply text in the same way.
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/rejectBindApplication";
        JSONObject jo = new JSONObject();
        jo.put("weChatUserId", weChatUserId);
        long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        String result = jiraoAuthClient.doPostNew(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
        return Boolean.parseBoolean(result);
    }
}
