/*
 * Sends a reminder to a single Confluence user by POSTing a JSON message to a REST endpoint under
 * the Confluence base URL, and builds the default template configuration for these messages. The
 * send path builds the request body, adds a token from DsdTokenManager as a header, then turns the
 * response's "code" field into a log line; failures are only logged and nothing is thrown or
 * returned to the caller. The template path reads localized title and content texts and falls back
 * to built-in texts chosen by system language.
 */
package com.prilano.plugin.DueDateReminder.utils.weChat;

import com.atlassian.json.jsonorg.JSONObject;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.constants.GlobalConfigEnum;
import com.prilano.plugin.DueDateReminder.constants.TemplateEnum;
import com.prilano.plugin.DueDateReminder.manager.DsdTokenManager;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.DsdUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/***
 * @Description
 * 调用接口发送消息工具类
 */
@Slf4j
public class WeChatUtil {
    private static final Logger LOGGER = Logger.getLogger(WeChatUtil.class);
    /***
     * 通过企业微信插件的接口向指定用户发送消息
     * @param usersKey 接收消息的 Confluence 用户 key
     * @param modeType 消息模式
     * @param title 标题
     * @param content 内容
     * @param url 链接
     * @param suffix 未使用
     */
    public static void sendWeChatRemind(String usersKey, int modeType, String title, String content, String url, String suffix) {
        // A new client is built for every call and closed in the finally block, so no connection
        // state carries over between sends.
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        String base =  DsdUtil.getConfluenceBaseUrl();

        // The single user key is sent inside a one-element set, so the receiving endpoint always
        // gets a collection. The suffix parameter is never added to the body.
        Set<String> news = new HashSet<String>(1);
        news.add(usersKey);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userKey",news);
        jsonObject.put("mode",modeType);
        jsonObject.put("title",title);
        jsonObject.put("content",content);
        jsonObject.put("url",url);

        // The body is encoded as UTF-8 so non-ASCII titles and content reach the endpoint intact.
        // The header below declares the same charset.
        StringEntity stringEntity = new StringEntity(jsonObject.toString(),"UTF-8");
        stringEntity.setContentEncoding("UTF-8");

        HttpPost httpPost = new HttpPost(base+"/rest/weChat-CF/2/message/sendMessage");
        httpPost.setHeader("Content-Type", "application/json;charset=utf8");
        // The token is fetched from the bean on every send and placed in the weChatNotiToken
        // header. Response codes 90002 and 90008 are the ones that report token problems.
        DsdTokenManager bean = (DsdTokenManager)DsdApp.getBean(DsdTokenManager.class);
        httpPost.setHeader("weChatNotiToken",bean.getToken());
        httpPost.setEntity(stringEntity);

        CloseableHttpResponse response = null;
        try
        {
            response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            LOGGER.info("响应状态为:" + response.getStatusLine().getStatusCode());
            // A body is parsed only when it is present and the status is 200. Any other status is
            // logged by its number, with no retry.
            if (responseEntity != null && response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(responseEntity,"utf-8");
                log.info(result);
                LOGGER.info(result);
                JSONObject codeToJson = new JSONObject(result);
                // The code is read as a generic object and compared as text against five-character
                // strings such as "00000". A code not listed below gets no message beyond the raw
                // value logged above.
                Object code = codeToJson.get("code");
                String codeStr = code.toString();
                LOGGER.info(codeStr);
                if("00000".equals(codeStr)){
                    LOGGER.info("send successfully!");
                }else if("90000".equals(codeStr)){
                    LOGGER.error("Parameter construction is not valid!");
                }else if("90001".equals(codeStr)){
                    LOGGER.error("WeChat Work for Confluence The license for the plug-in is invalid!");
                }else if("90002".equals(codeStr)){
                    log.error("Interface call WeChatNoTiToken is not valid!");
                }else if("90003".equals(codeStr)){
                    LOGGER.error("The confluence user key does not exist or is not bound to the enterprise WeChat user.!");
                }else if("90004".equals(codeStr)){
                    LOGGER.error("The Mode parameter is invalid!");
                }else if("90005".equals(codeStr)){
                    LOGGER.error("The title parameter is not valid!");
                }else if("90006".equals(codeStr)){
                    LOGGER.error("The URL cannot be empty when sending in card format!");
                }else if("90007".equals(codeStr)){
                    LOGGER.error("Error configuring the WeChat Work for Confluence plug-in!");
                }else if("90008".equals(codeStr)){
                    LOGGER.error("There is no WechatNotiToken in Headers!");
                }else if("50000".equals(codeStr)){
                    LOGGER.error("unknown error!");
                }
            }else{
                LOGGER.error("error is" + response.getStatusLine().getStatusCode());
            }
        } catch (ParseException | IOException e) {
            LOGGER.error("error is" + e);
        } finally {
            // The client is closed before the response, and both closes share one catch block that
            // only logs.
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                LOGGER.error("error is" + e);
            }
        }
    }

    /**
     * 设置默认的企业微信模板信息
     * @return config {subject, body, enable}
     */
    public static JSONObject getDefaultWeChatTemplate() {

        // Each text is looked up by its config value as the key.
        String title = DsdHelper.getDefaultI18nText(GlobalConfigEnum.ENTERPRISE_TITLE.getConfigValue());
        String content = DsdHelper.getDefaultI18nText(GlobalConfigEnum.ENTERPRISE_CONTENT.getConfigValue());
        String systemLanguage = DsdUtil.getSystemLanguage();
        // A lookup that comes back equal to its own key, or empty, counts as missing. The built-in
        // text for the system language is used instead. For example, with language "ja" and no
        // localized title, JP_ENTERPRISE_TITLE's value is used.
        if(title.equals(GlobalConfigEnum.ENTERPRISE_TITLE.getConfigValue()) || title.equals("")) {
            title = getTitle(systemLanguage);
        }
        if(content.equals(GlobalConfigEnum.ENTERPRISE_CONTENT.getConfigValue()) || content.equals("")) {
            content = getContent(systemLanguage);
        }
        // The texts are placed between quotes as they are, with no escaping. Parsing into a
        // JSONObject succeeds only if they contain no characters that JSON requires to be escaped.
        // "enable" is always false in this default.
        String weChatJson = "{\"subject\":\"" + title + "\", " +
                    "\"body\":\"" +  content + "\", " +
                    "\"enable\":false" +
                "}";
        return new JSONObject(weChatJson);
    }

    /**
     * Maps "zh" and "ja" to their own titles; every other language gets the default title. A
     * switch on a null String throws NullPointerException, so systemLanguage must not be null.
     */
    private static String getTitle(String systemLanguage) {
        String title;
        switch (systemLanguage) {
            case "zh":
                title = TemplateEnum.ZH_ENTERPRISE_TITLE.getConfigValue();
                break;
            case "ja":
                title = TemplateEnum.JP_ENTERPRISE_TITLE.getConfigValue();
                break;
            default:
                title = TemplateEnum.DEFAULT_ENTERPRISE_TITLE.getConfigValue();
                break;
        }
        return title;
    }

    /**
     * Uses the same language mapping as getTitle, but picks content texts, and has the same
     * non-null requirement on systemLanguage.
     */
    private static String getContent(String systemLanguage) {
        String content;
        switch (systemLanguage) {
            case "zh":
                content = TemplateEnum.ZH_ENTERPRISE_CONTENT.getConfigValue();
                break;
            case "ja":
                content = TemplateEnum.JP_ENTERPRISE_CONTENT.getConfigValue();
                break;
            default:
                content = TemplateEnum.DEFAULT_ENTERPRISE_CONTENT.getConfigValue();
                break;
        }
        return content;
    }
}
