/*
 * Reads and posts service-desk data on a Jira instance through OAuth-signed HTTP calls. Each
 * method builds a URL, makes a new AtlassianOAuthClient from the configured consumer key and
 * private key, and sends the request with the one shared admin access token. Most calls go to the
 * plugin path under jiraBaseUrl + pluginBaseUrl; knowledgeBaseSearch calls Jira's own
 * knowledge-base REST path. Settings come from Spring @Value properties. Failures are printed and
 * never thrown: queryPortals and groupsAndRequest then return an empty string, and the other three
 * methods return null, so callers must check for both results.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.impl;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.oauth.OAuthException;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class InterfaceDataServiceImpl implements InterfaceDataService {
    /**
     * 企业微信TOKEN信息
     */
    @Value(("${Token}"))
    private String sToken;
    @Value(("${sCorpID}"))
    String sCorpID;
    @Value(("${EncodingAESKey}"))
    String sEncodingAESKey;

    @Value(("${jiraBaseUrl}"))
    private String jiraBaseUrl;
    @Value(("${consumerKey}"))
    private String consumerKey;
    @Value(("${consumerPrivateKey}"))
    private String consumerPrivateKey;
    /**
     * Every request in this class is signed with this single token. Where a user matters, that
     * user is named only by a userName parameter in the URL.
     */
    @Value(("${jiraAdminAccessToken}"))
    private String jiraAdminAccessToken;
    @Value(("${pluginBaseUrl}"))
    private String pluginBaseUrl;

    private static final Logger logger = Logger.getLogger(InterfaceDataServiceImpl.class);

    @Value("${scheme}")
    private String scheme;

    @Override
    public String queryPortals(String userName) {
        try {
            // The user name is URL-encoded so that spaces or non-ASCII characters cannot break the
            // query string.
            String url = this.jiraBaseUrl + this.pluginBaseUrl + "/serviceDesk/getAllServiceDeskPortals?userName=" + encodeParam(userName);
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            String message = jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
            return message;
        } catch (JSONException | IOException | OAuthException | URISyntaxException e) {
            e.printStackTrace();
        }
        // Reached only after a failure, so an empty string means the call failed rather than that
        // there are no portals.
        return "";
    }

    @Override
    public String groupsAndRequest(String userName, String serviceDeskId) {
        // Both values are encoded. The call below uses doGet instead of doGetToJson, so
        // JSONException is not among the caught exceptions.
        String url1 = jiraBaseUrl + pluginBaseUrl + "/serviceDesk/getGroupsAndRequestTypesByPortalId?userName=" + encodeParam(userName) + "&portalId=" + encodeParam(serviceDeskId);
        AtlassianOAuthClient jiraoAuthClient1 = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url1, null);
        String result = null;
        try {
            result = jiraoAuthClient1.doGet(url1, jiraAdminAccessToken);
            return result;
        } catch (IOException | OAuthException | URISyntaxException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override()
    public String getRequestTypeFields(Map<String, Object> params) {
        String baseurl = jiraBaseUrl + pluginBaseUrl + "/serviceDesk/getRequestTypeFields";
        // The query string is built from the params map by DsdHelper.asUrlParams, not by
        // encodeParam.
        String url = DsdHelper.asUrlParams(baseurl, params);
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        try {
            String message = jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
            return message;
        } catch (JSONException | IOException | OAuthException | URISyntaxException e) {
            e.printStackTrace();
        }
        // On failure this returns null, not the empty string used by queryPortals.
        return null;
    }

    @Override
    public String createServiceDeskRequest(JSONObject params) {
        String url = jiraBaseUrl + pluginBaseUrl + "/serviceDeskRequest/createServiceDeskRequest";
        // The length counts UTF-8 bytes, not characters, so it matches the stream sent on the next
        // line. For example, {"a":"中"} has 9 characters but 11 bytes, because the Chinese
        // character takes 3 bytes.
        long contentLength = new StringEntity(params.toString(), StandardCharsets.UTF_8).getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        try {
            String s = jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(params.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
            return s;
        } catch (OAuthException | IOException | URISyntaxException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String knowledgeBaseSearch(String query) {
        // This path skips pluginBaseUrl and goes straight to Jira's knowledge-base search.
        String url = jiraBaseUrl + "/rest/servicedesk/knowledgebase/latest/articles/shared/search?query=" + encodeParam(query);
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        try {
            String jsonstr = jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
            return jsonstr;
        } catch (OAuthException | IOException | URISyntaxException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding. URLEncoder uses form
     * encoding, so "a b" becomes "a+b". Every JVM supports UTF-8, so the wrapped exception should
     * not occur in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
