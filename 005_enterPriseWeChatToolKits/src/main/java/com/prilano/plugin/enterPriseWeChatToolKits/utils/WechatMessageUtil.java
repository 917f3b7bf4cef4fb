/*
 * Builds JSON message bodies and posts them to the message send endpoint under the configured
 * weChatApiBaseUrl, reporting whether each send succeeded. Each public send method first asks
 * WeChatTokenUtil for an access token and returns false at once if it is null. It then builds the
 * body with a matching private builder, posts it through getResponse, and passes the response to
 * isSent, which reads and closes it. Every builder reads the agentID property and escapes string
 * fields with JSONObject.quote. One HTTP client is held in a static field, created on first use
 * and shared by all later sends.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class WechatMessageUtil {

    private static final Logger logger = Logger.getLogger(WechatMessageUtil.class);


    /**
     * Link placed in the card by the email-based builder; the other card builders take their link
     * from the caller instead.
     */
    static String homePage = "https://www.baidu.com/";

    /**
     * Created lazily by getResponse on the first send and reused by every later request.
     * createSystem makes the client honour JVM system properties such as proxy settings.
     */
    static CloseableHttpClient system = null;

    /**
     * Posts the body as a UTF-8 string entity with no explicit content type. The caller gets the
     * open response and is responsible for closing it.
     */
    private static CloseableHttpResponse getResponse(String url, String msgBody) throws IOException, URISyntaxException {

        // Parsing through URIBuilder means a malformed base URL or token surfaces as
        // URISyntaxException, which every caller turns into a false result.
        URI build = new URIBuilder(url).build();

        if (system == null) {
            system = HttpClients.createSystem();
        }

        HttpPost httpPost = new HttpPost(build);
        StringEntity stringEntity = new StringEntity(msgBody, "utf-8");
        httpPost.setEntity(stringEntity);
        // HttpClient returns the response for any HTTP status rather than throwing, so the status
        // is only judged later in isSent.
        CloseableHttpResponse response = system.execute(httpPost);
        return response;
    }

    /**
     * True when the reply has status 200 and errcode 0; the response is closed either way.
     */
    private static boolean isSent(CloseableHttpResponse response) {
        try {
            // For a non-200 status the body is never read; control falls through to false after
            // the finally block has closed the response.
            if (response.getStatusLine().getStatusCode() == 200) {
                String s = null;
                try {
                    s = EntityUtils.toString(response.getEntity());

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                // The raw reply is logged at warn level, the level this class uses for all its
                // tracing.
                logger.warn(s);

                // The error code is cut out of the raw text rather than parsed as JSON. For a
                // reply of {"errcode":0,"errmsg":"ok"} the text between the two markers is "0", so
                // the send counts as delivered, while any other value, such as 1, gives false. The
                // match needs no spaces after the colon or before the comma, because the markers
                // are compared literally.
                String errcode = StringUtils.substringBetween(s, "errcode\":", ",\"errmsg\"");

                return errcode.equalsIgnoreCase("0");

            }
        } finally {
            try {
                // Closing in finally releases the connection back to the shared client, whichever
                // branch returned.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Email-based variant: the recipient id comes from looking up the Jira user by email through
     * JsonFileUtils. The title is a localized message, and the link is always homePage rather than
     * an argument.
     */
    private static String getTextCardMsgBody(String msg, String reporterEmail) throws JSONException {


        // agentid is inserted without quotes, so the property must hold numeric text for the body
        // to remain valid JSON.
        String agentid = PropertiesFileUtils.getValueByKey("agentID");

        WeChatAndJiraUser weChatAndJiraUser = JsonFileUtils.getWeChatAndJiraUserByJiraUserEmail(reporterEmail);
        String weChatUserId = weChatAndJiraUser.getWeChatUserId();
        String ss = "{\n" +
                "   \"touser\" : " + JSONObject.quote(weChatUserId) + ",\n" +
                "   \"msgtype\" : \"textcard\",\n" +
                "   \"agentid\" : " + agentid + ",\n" +
                "   \"textcard\" : {\n" +
                "            \"title\" : " + JSONObject.quote(I18nUtil.getMessage("com.prilano.plugin.weChatWork.WechatMessageUtil.getTextCardMsgBody.tip-1")) + ",\n" +
                "            \"description\" : " + JSONObject.quote(msg) + ",\n" +
                "            \"url\" : " + JSONObject.quote(homePage) + ",\n" +
                "            \"btntxt\":" + JSONObject.quote(I18nUtil.getMessage("com.prilano.plugin.weChatWork.WechatMessageUtil.getTextCardMsgBody.tip-2")) + "\n" +
                "   },\n" +
                "   \"enable_id_trans\": 0\n" +
                "}\n";


        return ss;


    }

    /**
     * Same card layout as above, but the recipient comes from the bean and the title and link from
     * the caller. The button text is the tip-2 message, looked up without a locale.
     */
    private static String getTextCardMsgBody(String msg, WeChatAndJiraUserBean weChatAndJiraUser, String titleInfo, String urlLink) {

        String agentid = PropertiesFileUtils.getValueByKey("agentID");

        String weChatUserId = weChatAndJiraUser.getWeChatUserId();

        String ss = "{\n" +
                "   \"touser\" : " + JSONObject.quote(weChatUserId) + ",\n" +
                "   \"msgtype\" : \"textcard\",\n" +
                "   \"agentid\" : " + agentid + ",\n" +
                "   \"textcard\" : {\n" +
                "            \"title\" : " + JSONObject.quote(titleInfo) + ",\n" +
                "            \"description\" : " + JSONObject.quote(msg) + ",\n" +
                "            \"url\" : " + JSONObject.quote(urlLink) + ",\n" +
                "            \"btntxt\":" + JSONObject.quote(I18nUtil.getMessage("com.prilano.plugin.weChatWork.WechatMessageUtil.getTextCardMsgBody.tip-2")) + "\n" +
                "   },\n" +
                "   \"enable_id_trans\": 0\n" +
                "}\n";


        return ss;


    }

    /**
     * Same as the bean-based builder except that the recipient id is passed in directly, so no
     * user object is needed.
     */
    private static String getTextCardMsgBodyByWeChat(String msg, String weChatUserId, String titleInfo, String urlLink) {

        String agentid = PropertiesFileUtils.getValueByKey("agentID");

        String ss = "{\n" +
                "   \"touser\" : " + JSONObject.quote(weChatUserId) + ",\n" +
                "   \"msgtype\" : \"textcard\",\n" +
                "   \"agentid\" : " + agentid + ",\n" +
                "   \"textcard\" : {\n" +
                "            \"title\" : " + JSONObject.quote(titleInfo) + ",\n" +
                "            \"description\" : " + JSONObject.quote(msg) + ",\n" +
                "            \"url\" : " + JSONObject.quote(urlLink) + ",\n" +
                "            \"btntxt\":" + JSONObject.quote(I18nUtil.getMessage("com.prilano.plugin.weChatWork.WechatMessageUtil.getTextCardMsgBody.tip-2")) + "\n" +
                "   },\n" +
                "   \"enable_id_trans\": 0\n" +
                "}\n";


        return ss;


    }

    /**
     * Sends a card to the user in the bean. It returns false when no token is available, when the
     * request cannot be built or sent, or when isSent rejects the reply.
     */
    public static boolean sendMsg(WeChatAndJiraUserBean user, String msg, String titleInfo, String urlLink) {
        logger.warn("-------------------- sendMsg");
        String token = WeChatTokenUtil.getToken();

        if (token != null) {
            String url = PropertiesFileUtils.getValueByKey("weChatApiBaseUrl") + "/cgi-bin/message/send?access_token=" + token;

            // the access token is not written to the log
            logger.warn(StringUtils.substringBefore(url, "access_token=") + "access_token=***");
            String textCardMsgBody = null;
            textCardMsgBody = getTextCardMsgBody(msg, user, titleInfo, urlLink);
            CloseableHttpResponse response = null;

            try {
                // If getResponse throws, no response object exists yet, so returning here leaves
                // nothing open.
                response = getResponse(url, textCardMsgBody);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            return isSent(response);


        }

        return false;
    }

    /**
     * Same flow as sendMsg, but the recipient is addressed by a WeChat user id string instead of a
     * bean.
     */
    public static boolean sendMsgByWeChatId(String weChatUserId, String msg, String titleInfo, String urlLink) {
        logger.warn("-------------------- sendMsg");
        String token = WeChatTokenUtil.getToken();

        if (token != null) {
            String url = PropertiesFileUtils.getValueByKey("weChatApiBaseUrl") + "/cgi-bin/message/send?access_token=" + token;

            // the access token is not written to the log
            logger.warn(StringUtils.substringBefore(url, "access_token=") + "access_token=***");
            String textCardMsgBody = null;
            textCardMsgBody = getTextCardMsgBodyByWeChat(msg, weChatUserId, titleInfo, urlLink);
            CloseableHttpResponse response = null;

            try {
                response = getResponse(url, textCardMsgBody);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            return isSent(response);


        }

        return false;
    }

    /**
     * Sends a plain text message instead of a card, so it has no link or button. Unlike the card
     * senders, it writes nothing to the log.
     */
    public static boolean sendApproveMsg(String weChatUserId, String msg, String titleInfo) {

        String token = WeChatTokenUtil.getToken();

        if (token != null) {
            String url = PropertiesFileUtils.getValueByKey("weChatApiBaseUrl") + "/cgi-bin/message/send?access_token=" + token;
            String textCardMsgBody = null;
            textCardMsgBody = getTextApproveMsgBody(msg, weChatUserId, titleInfo);
            CloseableHttpResponse response = null;

            try {
                response = getResponse(url, textCardMsgBody);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            return isSent(response);

        }

        return false;
    }

    private static String getTextApproveMsgBody(String msg, String weChatUserId, String titleInfo) {

        String agentid = PropertiesFileUtils.getValueByKey("agentID");


        // Title and body are merged into one text. With title "Leave" and msg "a\n\nb" the content
        // becomes "Leave\n\na\nb": each pair of newlines in msg becomes one, and only the gap
        // after the title stays double.
        msg = titleInfo + "\n\n" + msg.replace("\n\n", "\n");

        String ss = "{\n" +
                "   \"touser\" : " + JSONObject.quote(weChatUserId) + ",\n" +
                "   \"msgtype\" : \"text\",\n" +
                "   \"agentid\" : " + agentid + ",\n" +
                "   \"text\" : {\n" +
                "            \"content\" : " + JSONObject.quote(msg) + "\n" +
                "   },\n" +
                "   \"enable_id_trans\": 0\n" +
                "}\n";


        return ss;

    }

    public static boolean sendMsgWeChatUser(String weChatUserId, String msg, String titleInfo, String urlLink) {
        // Passes a null locale, leaving the choice of language to I18nUtil.
        return sendMsgWeChatUser(weChatUserId, msg, titleInfo, urlLink,null);
    }

    public static boolean sendMsgWeChatUser(String weChatUserId, String msg, String titleInfo, String urlLink, Locale locale) {
        // Unlike the token, the link and the recipient id are logged in full.
        logger.warn("-------------------- sendMsg ---" + urlLink + "-----weChatUserId----" + weChatUserId);
        String token = WeChatTokenUtil.getToken();

        if (token != null) {
            String url = PropertiesFileUtils.getValueByKey("weChatApiBaseUrl") + "/cgi-bin/message/send?access_token=" + token;

            // the access token is not written to the log
            logger.warn(StringUtils.substringBefore(url, "access_token=") + "access_token=***");
            String textCardMsgBody = null;
            // This is the only send path that passes a locale through to the body builder.
            textCardMsgBody = getTextCardMsgWeChatUser(msg, weChatUserId, titleInfo, urlLink, locale);
            CloseableHttpResponse response = null;

            try {
                response = getResponse(url, textCardMsgBody);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            return isSent(response);

        }

        return false;
    }

    private static String getTextCardMsgWeChatUser(String msg, String weChatUserId, String titleInfo, String urlLink) {
        // Locale-less overload that delegates with a null locale.
        return getTextCardMsgWeChatUser(msg,weChatUserId,titleInfo,urlLink,null);
    }

    private static String getTextCardMsgWeChatUser(String msg, String weChatUserId, String titleInfo, String urlLink,Locale locale) {

        String agentid = PropertiesFileUtils.getValueByKey("agentID");
        // In this builder the button text comes from the tip-1 message in the given locale,
        // whereas the other card builders use tip-2 for the button.
        String btn = I18nUtil.getMessage("com.prilano.plugin.weChatWork.WechatMessageUtil.getTextCardMsgBody.tip-1",locale);
        String ss = "{\n" +
                "   \"touser\" : " + JSONObject.quote(weChatUserId) + ",\n" +
                "   \"msgtype\" : \"textcard\",\n" +
                "   \"agentid\" : " + agentid + ",\n" +
                "   \"textcard\" : {\n" +
                "            \"title\" : " + JSONObject.quote(titleInfo) + ",\n" +
                "            \"description\" : " + JSONObject.quote(msg) + ",\n" +
                "            \"url\" : " + JSONObject.quote(urlLink) + ",\n" +
                "            \"btntxt\":" + JSONObject.quote(btn) + "\n" +
                "   },\n" +
                "   \"enable_id_trans\": 0\n" +
                "}\n";


        return ss;


    }


}
