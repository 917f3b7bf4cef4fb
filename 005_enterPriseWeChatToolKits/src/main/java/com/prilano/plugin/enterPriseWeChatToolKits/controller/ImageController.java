/*
 * Serves images fetched from the server at jiraBaseUrl and keeps them in CacheUtils. getImages
 * keys the cache as "type-avatarId". On a hit it replays the stored content type and bytes. On a
 * miss it picks an upstream URL by type, fetches it through the OAuth client with
 * jiraAdminAccessToken, buffers the whole body, writes it out through ResponseInfo and then caches
 * {contentType, bytes}. Both the read path and the write path depend on that two-slot Object[]
 * layout.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CacheUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.QueryParam;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 生成 Image
 */
@Controller
@RequestMapping(value = "/image")
public class ImageController {

    private final static Logger logger = Logger.getLogger(ImageController.class);

    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    @Value("${consumerKey}")
    private String consumerKey;

    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * Token used for every upstream image request.
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    /**
     * 获取图片
     *
     * @param type     类型
     * @param avatarId 编号
     * @param response 返回
     * @param userId   用户编号
     * @throws OAuthException     异常
     * @throws IOException        异常
     * @throws URISyntaxException 异常
     */
    @RequestMapping("/getImage")
    @ResponseBody
    public void getImages(@QueryParam("type") String type, @QueryParam("avatarId") String avatarId, @QueryParam("userId") String userId, HttpServletResponse response) throws OAuthException, IOException, URISyntaxException {
        logger.info(String.format("type = %s avatarId = %s userId = %s ", type, avatarId, userId));
        if (Objects.nonNull(avatarId)) {
            // For example, type "2" with avatarId "10500" gives the key "2-10500", and a null type
            // gives "null-10500".
            String key = String.format("%s-%s", type, avatarId);
            Object object = CacheUtils.getCache(key);
            if (Objects.nonNull(object)) {
                // These casts rely on the layout stored by setCache below: index 0 holds the
                // content type and index 1 holds the body bytes.
                Object[] images = (Object[]) object;
                String contentType = (String) images[0];
                ResponseInfo(contentType, new ByteArrayInputStream((byte[]) images[1]), response);
            } else {
                // Encoding stops avatarId from adding path segments or query parameters, because
                // '/' becomes %2F and '&' becomes %26. '.' passes through unchanged, which is why
                // "." and ".." are refused next.
                String encodedAvatarId = URLEncoder.encode(avatarId, "UTF-8");
                if (encodedAvatarId.equals(".") || encodedAvatarId.equals("..")) {
                    logger.warn("image --> getImage ==> 返回显示无此图片");
                    return;
                }
                //默认查询图片类型
                String url = jiraBaseUrl + "/servicedesk/customershim/secure/viewavatar?avatarType=SD_REQTYPE&avatarId=" + encodedAvatarId;
                //图片类型为非 默认头像
                if (type.equals("2")) {
                    url = String.format("%s/rest/servicedesk/1/customer/viewport-resources/image/%s", jiraBaseUrl, encodedAvatarId);
                }
                if (type.equals("3")) {
                    // The encoded id fills both the attachment id segment and the file name
                    // segment; for example, 42 gives /secure/attachment/42/42.
                    url = String.format("%s/secure/attachment/%s/%s", jiraBaseUrl, encodedAvatarId, encodedAvatarId);
                }
                if (type.equals("4")) {
                    // String.valueOf turns a null userId into the text "null" before encoding, so
                    // the ownerId value is always present.
                    url = String.format("%s/secure/useravatar?ownerId=%s&avatarId=%s", jiraBaseUrl, URLEncoder.encode(String.valueOf(userId), "UTF-8"), encodedAvatarId);
                }
                if (type.equals("5")) {
                    url = String.format("%s/rest/servicedesk/1/customer/viewport-resources/portal-logo/%s", jiraBaseUrl, encodedAvatarId);
                }
                // At this point url is the default request-type avatar URL unless type was "2",
                // "3", "4" or "5"; "1" or any other value keeps the default.
                logger.info("getImages url =>" + url);
                // The client is built with jiraBaseUrl, and the full image URL is passed on each
                // call.
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
                OAuthMessage oAuthMessage = jiraoAuthClient.doGetOAuthMessage(url, jiraAdminAccessToken);
                if (Objects.nonNull(oAuthMessage)) {
                    String contentType = oAuthMessage.getHeader("Content-Type");
                    InputStream fileOssRecordInputStream = oAuthMessage.getBodyAsStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The whole body is buffered so that the same bytes can be written to the
                    // response and stored in the cache.
                    IOUtils.copy(fileOssRecordInputStream, byteArrayOutputStream);
                    byte[] bytes = byteArrayOutputStream.toByteArray();
                    Object[] images = {contentType, bytes};
                    // The response is written before caching, so an IOException while streaming
                    // propagates before setCache runs and nothing is cached.
                    ResponseInfo(contentType, new ByteArrayInputStream(bytes), response);
                    // 缓存图片类型与内容
                    CacheUtils.setCache(key, images, 3600L);
                } else {
                    logger.warn("image --> getImage ==> " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.image.getImage.tip-1"));
                }
            }
        } else {
            // A null avatarId ends the request with an empty response body.
            logger.warn("image --> getImage ==> 返回显示无此图片");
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
        // Same copy loop as the cached path uses: the header is set first, then the data is copied
        // in 1 MiB chunks until read returns -1.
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
