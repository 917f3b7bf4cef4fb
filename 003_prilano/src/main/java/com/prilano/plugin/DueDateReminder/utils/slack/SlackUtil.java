/*
 * Sends due-date reminders through the Slack Web API as form-encoded POSTs with a bearer token.
 * Direct messages first look the user up by email and open a conversation, then post text or
 * blocks with chat.postMessage. Table reminders are rendered to a temporary PNG and sent through
 * the external upload flow: request an upload URL, POST the bytes to it, then complete the upload,
 * sharing the image to the channels with a comment. Slack API methods go through call(), which
 * turns HTTP failures and non-JSON bodies into an {ok:false, error} object, so callers check only
 * "ok".
 */
package com.prilano.plugin.DueDateReminder.utils.slack;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.utils.DsdUtil;
import com.prilano.plugin.DueDateReminder.utils.XHtmlUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 通过 Slack Web API 发送消息：按邮箱查找用户、打开私聊频道、发送文本或 blocks 消息、上传表格图片。
 * API 地址取系统属性 slack.api.url，默认 https://slack.com/api
 */
public class SlackUtil {
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /**
     * The property is read on every call, so changing it takes effect on the next request.
     */
    private static String apiUrl() {
        return System.getProperty("slack.api.url", "https://slack.com/api");
    }

    /**
     * 给邮箱对应的 Slack 用户发送消息
     *
     * @param type 0：text 为文本，1：text 为 blocks 的 JSON 数组
     * @return Slack 接口的返回（ok、error 等）
     */
    public static Map<String, Object> sendSlackMsg(String token, String email, String text, int type) throws IOException {
        // A failed lookup or open is returned as it is, so the caller sees Slack's error and no
        // message is posted.
        JSONObject channel = openChannel(token, email);
        if (!channel.getBooleanValue("ok")) {
            return channel;
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("channel", channel.getJSONObject("channel").getString("id")));
        // type 1 sends the text as the blocks parameter. Any other value, not only 0, sends it as
        // plain text.
        params.add(new BasicNameValuePair(type == 1 ? "blocks" : "text", text));
        JSONObject response = call(token, "chat.postMessage", params);
        if (!response.getBooleanValue("ok")) {
            LOGGER.error("Slack 消息发送失败: " + email + " " + response.getString("error"));
        }
        return response;
    }

    /**
     * user.getEmail() is called directly, so user must not be null.
     */
    public static Map<String, Object> sendSlackMsg(String token, ConfluenceUser user, String text, int type) throws IOException {
        return sendSlackMsg(token, user.getEmail(), text, type);
    }

    /**
     * 邮箱对应 Slack 用户的私聊频道；找不到用户时为空
     */
    public static List<String> getChannelsByEmail(String email, String token) throws IOException {
        JSONObject channel = openChannel(token, email);
        if (!channel.getBooleanValue("ok")) {
            LOGGER.warn("Slack 用户不存在或无法打开频道: " + email + " " + channel.getString("error"));
            return new ArrayList<>();
        }
        return new ArrayList<>(Collections.singletonList(channel.getJSONObject("channel").getString("id")));
    }

    /**
     * 把表格提醒的 HTML 画成 PNG，上传并分享到这些频道
     */
    public static Map<String, Object> getHtmlToPng(String html, List<String> channels, ContentConfigEntity contentConfigEntity,
                                                   SlackConfigEntity slackConfigEntity, ConfluenceUser user) throws IOException {
        // The temp file is deleted in finally, even when rendering or an upload step fails.
        File png = File.createTempFile("dueDateReminder-", ".png");
        try {
            XHtmlUtil.htmlToImage(html, png.getPath(), null);
            byte[] bytes = Files.readAllBytes(png.toPath());
            String token = slackConfigEntity.getToken();
            String fileName = "reminder-" + contentConfigEntity.getID() + ".png";

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("filename", fileName));
            // The exact byte length must be sent when asking for the upload URL, so the image is
            // read fully into memory first.
            params.add(new BasicNameValuePair("length", String.valueOf(bytes.length)));
            JSONObject upload = call(token, "files.getUploadURLExternal", params);
            if (!upload.getBooleanValue("ok")) {
                LOGGER.error("Slack 上传图片失败: " + upload.getString("error"));
                return upload;
            }

            // The upload URL gets a POST without the Authorization header. Only status 200 counts
            // as success, and the body is consumed so the connection can be released.
            HttpPost post = new HttpPost(upload.getString("upload_url"));
            post.setEntity(new ByteArrayEntity(bytes, ContentType.create("image/png")));
            try (CloseableHttpClient client = HttpClientBuilder.create().build();
                 CloseableHttpResponse response = client.execute(post)) {
                EntityUtils.consume(response.getEntity());
                if (response.getStatusLine().getStatusCode() != 200) {
                    LOGGER.error("Slack 上传图片失败: " + response.getStatusLine());
                    return JSONObject.of("ok", false, "error", "upload_failed");
                }
            }

            String title = DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.pageAndTableReminderContentSubject");
            // Builds the opt-out link to the black-add-report servlet for this user and table
            // config (type=2), which is shown under the image.
            String blockUrl = DsdUtil.getConfluenceBaseUrl() + "/plugins/servlet/dueDateReminder/black-add-report.html"
                    + "?param=follow&userKey=" + user.getKey().getStringValue() + "&type=2&contentConfigId=" + contentConfigEntity.getID();
            // Slack mrkdwn: *title* is bold, and <url|label> shows the label as a link. Remarks
            // add a line only when non-empty, so with no remarks the comment is
            // "*T*\n<url|label>".
            String comment = "*" + title + "*\n"
                    + (StringUtils.isNotEmpty(contentConfigEntity.getRemarks()) ? contentConfigEntity.getRemarks() + "\n" : "")
                    + "<" + blockUrl + "|" + DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.noRemind") + ">";
            JSONArray files = new JSONArray();
            files.add(JSONObject.of("id", upload.getString("file_id"), "title", title));
            params = new ArrayList<>();
            params.add(new BasicNameValuePair("files", files.toJSONString()));
            // Channel ids are joined with commas, e.g. [D1, D2] becomes "D1,D2".
            params.add(new BasicNameValuePair("channels", String.join(",", channels)));
            params.add(new BasicNameValuePair("initial_comment", comment));
            JSONObject response = call(token, "files.completeUploadExternal", params);
            if (!response.getBooleanValue("ok")) {
                LOGGER.error("Slack 分享图片失败: " + response.getString("error"));
            }
            return response;
        } finally {
            Files.deleteIfExists(png.toPath());
        }
    }

    /**
     * Two calls: users.lookupByEmail yields the Slack user id, and conversations.open returns the
     * direct channel under channel.id. A failed lookup is returned without opening anything.
     */
    private static JSONObject openChannel(String token, String email) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        JSONObject user = call(token, "users.lookupByEmail", params);
        if (!user.getBooleanValue("ok")) {
            return user;
        }
        params = new ArrayList<>();
        params.add(new BasicNameValuePair("users", user.getJSONObject("user").getString("id")));
        return call(token, "conversations.open", params);
    }

    private static JSONObject call(String token, String method, List<NameValuePair> params) throws IOException {
        HttpPost post = new HttpPost(apiUrl() + "/" + method);
        post.setHeader("Authorization", "Bearer " + token);
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        try (CloseableHttpClient client = HttpClientBuilder.create().build();
             CloseableHttpResponse response = client.execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // A missing entity counts as an empty body. A 200 whose body is not JSON would break
            // parseObject, so it fails here as well. A 429, for example, yields {ok:false,
            // error:"http_429"}.
            if (response.getStatusLine().getStatusCode() != 200 || !body.trim().startsWith("{")) {
                LOGGER.error("Slack " + method + " 调用失败: " + response.getStatusLine());
                return JSONObject.of("ok", false, "error", "http_" + response.getStatusLine().getStatusCode());
            }
            // Slack reports API errors as status 200 with ok:false, and those pass through to the
            // callers' ok checks.
            return JSON.parseObject(body);
        }
    }
}
