/*
 * Streams a Jira attachment (text, audio or video) back to the browser by fetching it from Jira's
 * secure attachment URL over OAuth with a fixed admin access token. The download handler first
 * rejects path segments that could change the Jira path. It then builds the URL and reads the
 * whole body into memory. Finally it hands the bytes and Jira's Content-Type to ResponseInfo,
 * which copies them to the servlet response.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 附件: 文本、音频、视频下载的Controller
 *
 */
@Controller
@RequestMapping("/attachmentExceptImage")
public class AttachmentExceptImageController {
    private static final Logger logger = Logger.getLogger(AttachmentExceptImageController.class);
    /**
     * The Jira base URL prefixes the attachment URL and, with the consumer key and private key,
     * configures the OAuth client. The admin access token signs every fetch, so no per-user token
     * is involved.
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;
    @Value("${consumerKey}")
    private String consumerKey;
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    @RequestMapping(value = "/download/{attachmentId}/{fileName}")
    @ResponseBody
    public void getImages(@PathVariable(value = "attachmentId") String attachmentId, @PathVariable(value = "fileName") String fileName,HttpServletResponse response) throws OAuthException, IOException, URISyntaxException {

        logger.info(String.format("attachmentId = %s fileName = %s ",attachmentId,fileName));
        if (Objects.nonNull(attachmentId)){
            // Both segments must pass before anything is requested from Jira; a failing one ends
            // the call with status 400.
            if (!isSafeSegment(attachmentId) || !isSafeSegment(fileName)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            //URL ：通过 JIRA 获取附件
            String url = String.format("%s/secure/attachment/%s/%s",jiraBaseUrl,attachmentId,fileName);
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
            // The assembled URL is percent-decoded before it reaches the client, so a file segment
            // "a%20b.txt" is requested as "a b.txt".
            OAuthMessage oAuthMessage = jiraoAuthClient.doGetOAuthMessage(URLDecoder.decode(url,"UTF-8"),jiraAdminAccessToken);
            if (Objects.nonNull(oAuthMessage)){
                String contentType = oAuthMessage.getHeader("Content-Type");
                InputStream fileOssRecordInputStream = oAuthMessage.getBodyAsStream();
                //读取响应内容到内存
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The full attachment is buffered in a byte array, so memory use grows with file
                // size.
                IOUtils.copy(fileOssRecordInputStream,byteArrayOutputStream);
                byte []bytes = byteArrayOutputStream.toByteArray();
                //响应附件
                ResponseInfo(contentType,new ByteArrayInputStream(bytes),response);
            } else {
                // A null message is only logged, and the response is left without a body or an
                // error status.
                logger.info(I18nUtil.getMessage("com.prilano.plugin.weChatWork.attachmentExceptImage.download-1"));
            }
        } else {
            logger.info(" attachmentExceptImage --> getImages--> "+I18nUtil.getMessage("com.prilano.plugin.weChatWork.attachmentExceptImage.download-1"));
        }
    }

    /**
     * Returns false for a segment that, after decoding, contains a slash or backslash, or whose
     * part before any ';', '?' or '#' is "." or "..". If the decoded text still holds a %XX
     * sequence it is checked again recursively, which unwraps repeated encoding: "%252e%252e"
     * decodes to "%2e%2e", that recurses to "..", and the segment is rejected.
     */
    private static boolean isSafeSegment(String segment) throws IOException {
        String decoded = URLDecoder.decode(segment, "UTF-8");
        String name = decoded.split("[;?#]", -1)[0].trim();
        return !decoded.contains("/") && !decoded.contains("\\") && (!decoded.matches(".*%[0-9A-Fa-f]{2}.*") || isSafeSegment(decoded))
                && !name.equals(".") && !name.equals("..");
    }

    private void ResponseInfo(String contentType,InputStream fileOssRecordInputStream, HttpServletResponse response) throws IOException {
        //输入流读取数据
        BufferedInputStream bis = new BufferedInputStream(fileOssRecordInputStream);
        //输出流写出数据(响应数据给浏览器)
        BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
        //设置响应的内容格式
        response.setHeader("Content-Type", contentType);
        //创建缓冲区
        byte[] bs = new byte[1024*1024];
        // Copies in chunks of up to 1 MiB until read returns -1 at end of stream; the flush before
        // close pushes the last buffered bytes to the client.
        int len = bis.read(bs);
        while(len>0) {
            bos.write(bs, 0, len);
            len = bis.read(bs);
        }
        bos.flush();
        bis.close();
        bos.close();
    }
}
