/*
 * Builds links to pages on the server at confluenceBaseUrl and relays that server's content back
 * to the caller. getConfluenceKey returns JSON with a url field. When an access token is
 * configured, it asks the server for a path through the OAuth client and appends the
 * Base64-encoded page view URL as rdUrl; otherwise it returns the plain page view URL.
 * getConfluenceInfo fetches a URL under the base URL with the same token, rewrites "/wiki" in the
 * body and streams the result through ResponseInfo with the upstream Content-Type.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.QueryParam;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 获取 Confluence 相关信息
 */
@Controller
@RequestMapping(value = "/confluenceInfo")
public class ConfluenceInfoController {

    private final static Logger logger = Logger.getLogger(ConfluenceInfoController.class);

    @Value("${confluenceBaseUrl}")
    private String confluenceBaseUrl;

    @Value("${consumerKey}")
    private String consumerKey;

    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * Token passed to each OAuth GET in this class; when it is empty, getConfluenceKey skips the
     * server call and returns the plain page link.
     */
    @Value("${jiraAdminAccessTokenConfluence}")
    private String jiraAdminAccessTokenConfluence;

    /**
     * Used as the last path segment of the teleport REST URL in getConfluenceKey.
     */
    @Value("${confluenceUser}")
    private String confluenceUser;

    /**
     * 获取链接 key
     *
     * @param id ID
     * @return 内容链接地址
     * @throws OAuthException     异常
     * @throws IOException        异常
     * @throws URISyntaxException 异常
     * @throws JSONException      异常
     */
    @RequestMapping(value = "/getConfluenceKey", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getConfluenceInfo(@QueryParam("id") String id) throws OAuthException, IOException, URISyntaxException, JSONException {
        // Stays empty and serializes to {} when the server reply is empty; every other branch puts
        // a url key.
        JSONObject object = new JSONObject();
        if (StringUtils.isNotEmpty(id)) {
            if (StringUtils.isNotEmpty(jiraAdminAccessTokenConfluence)) {
                String url = confluenceBaseUrl + "/rest/darkgate/1.0/teleport/" + confluenceUser;
                AtlassianOAuthClient jiraAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
                String requestInfo = jiraAuthClient.doGet(url, jiraAdminAccessTokenConfluence);
                if (StringUtils.isNotEmpty(requestInfo)) {
                    String pageUrl = confluenceBaseUrl + "/plugins/servlet/remotepageview?pageId=" + id;
                    logger.warn(pageUrl);
                    // The server's reply is used as a path after the base URL. The page view URL
                    // is Base64-encoded and then URL-encoded, so any '+', '/' or '=' in the Base64
                    // text is percent-encoded and stays intact as the rdUrl value.
                    String newUrl = (confluenceBaseUrl + requestInfo) + "&rdUrl=" + URLEncoder.encode(new String(Base64.getEncoder().encode(pageUrl.getBytes()), "UTF-8"), "UTF-8");
                    object.put("url", newUrl);
                } else {
                    logger.warn("getConfluenceKey ==> requestInfo 为空！-------");
                    logger.warn(requestInfo);
                }
            } else {
                object.put("url", confluenceBaseUrl + "/plugins/servlet/remotepageview?pageId=" + id);
            }
        } else {
            // A url is still returned without an id; a null id is concatenated as the text "null",
            // giving pageId=null.
            object.put("url", confluenceBaseUrl + "/plugins/servlet/remotepageview?pageId=" + id);
            logger.warn("getConfluenceKey ==> Id 为空！");
        }
        return object.toString();
    }


    /**
     * 获取confluence详情
     *
     * @param url      链接地址
     * @param response 回应
     * @throws OAuthException     异常
     * @throws IOException        异常
     * @throws URISyntaxException 异常
     */
    @RequestMapping(value = "/getConfluenceInfo")
    @ResponseBody
    public void getConfluenceInfo(@QueryParam("url") String url, HttpServletResponse response) throws OAuthException, IOException, URISyntaxException {
        // Keeping the trailing slash in the prefix check means a host that only starts with the
        // same characters as the base URL is rejected. When the check fails, nothing is written
        // and the response body stays empty.
        if (Objects.nonNull(url) && url.startsWith(confluenceBaseUrl + "/")) {
            logger.info("url =>" + url);
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            OAuthMessage oAuthMessage = jiraoAuthClient.doGetOAuthMessage(url, jiraAdminAccessTokenConfluence);
            if (Objects.nonNull(oAuthMessage)) {
                String contentType = oAuthMessage.getHeader("Content-Type");
                oAuthMessage.getBodyAsStream();
                String test = oAuthMessage.readBodyAsString();
                // replaceAll treats "/wiki" as a regex. Each match is replaced by the base URL, so
                // "/wiki/x" becomes confluenceBaseUrl + "/x".
                String newTest = test.replaceAll("/wiki", confluenceBaseUrl);
                // The rewritten text is re-encoded as UTF-8, while the upstream Content-Type is
                // passed on unchanged.
                ResponseInfo(contentType, new ByteArrayInputStream(newTest.getBytes("UTF-8")), response);
            } else {
                logger.warn(String.format("getConfluenceInfo ==> 无此链接 url =%s", url));
            }
        }
    }

    /**
     * 返回响应信息
     *
     * @param fileOssRecordInputStream 文件流
     * @param response                 返回信息
     * @throws IOException 异常
     */
    private void ResponseInfo(String contentType, InputStream fileOssRecordInputStream, HttpServletResponse response) throws IOException {
        // Copies the stream to the servlet output in 1 MiB chunks until read returns -1. The
        // header is set before any byte is flushed, because headers cannot change once the
        // response is committed.
        BufferedInputStream reader = new BufferedInputStream(fileOssRecordInputStream);
        BufferedOutputStream writer = new BufferedOutputStream(response.getOutputStream());
        response.setHeader("Content-Type", contentType);
        byte[] bytes = new byte[1024 * 1024];
        for (int length = reader.read(bytes); length > 0; length = reader.read(bytes)) {
            writer.write(bytes, 0, length);
        }
        writer.flush();
        reader.close();
        // Closing writer also closes the servlet output stream, so nothing can be written to the
        // response after this call.
        writer.close();
    }


}
