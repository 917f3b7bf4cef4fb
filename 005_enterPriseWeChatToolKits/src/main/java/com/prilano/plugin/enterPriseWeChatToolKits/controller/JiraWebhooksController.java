/*
 * Receives Jira webhook events, pushes WeChat messages to the Jira users involved, and lists,
 * creates or updates Jira webhook registrations. Every outbound call uses an OAuth client built
 * from the configured consumer key, private key and admin access token. For issue events, the
 * webhook endpoint first loads per-issue notice settings into the shared noticeMappingList field.
 * It then notifies the reporter, fetches the service desk request's participants from a plugin
 * endpoint, and notifies each participant whose settings and binding allow it. Failures are
 * logged; the webhook endpoint always answers with an empty string, and the registration endpoints
 * answer with a JSON body whose status is "500".
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.beans.WebHookBean;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller接收webhook请求，推送消息
 * <p>
 */
@Controller
@RequestMapping("/jiraWebhooks")
public class JiraWebhooksController {

    /**
     * jira应用的权限key
     */
    @Value("${consumerKey}")
    private String consumerKey;

    /**
     * jira应用的私钥
     */
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * 需要对接的jira地址
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    /**
     * 插件url前缀
     */
    @Value("${pluginBaseUrl}")
    private String pluginBaseUrl;


    /**
     * oAuth验证码
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    /**
     * confluence地址拼接地址
     */
    @Value("${confluenceBaseUrl}")
    private String confluenceBaseUrl;

    /**
     * 默认国家
     */
    @Value("${defaultCountry}")
    private String  defaultCountry;

    /**
     * 默认语言
     */
    @Value("${defaultLanguage}")
    private String  defaultLanguage;

    /**
     * One logger is shared by all instances; error texts come from I18nUtil, so log wording
     * follows the active message bundle.
     */
    private static final Logger logger = Logger.getLogger(JiraWebhooksController.class);

    /**
     * 通知映射集合
     */
    private JSONArray noticeMappingList;

    /**
     * Passed with each webhook request to DsdHelper.localPathUrl, which yields the base path that
     * every message link starts with.
     */
    @Value("${scheme}")
    private String scheme;

    /**
     * Resolves a Jira user key to the stored WeChat mapping; a null result means no WeChat message
     * can be sent to that user.
     */
    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;

    /**
     * 得到所有的WebHook信息
     *
     * @return Jira 返回的数据
     * @throws JSONException
     */
    @RequestMapping(value = "/getWebHook", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getWebHook() throws JSONException {
        // The client is built against the Jira base URL, and the admin access token is supplied
        // per call, so no user-level authorization is involved.
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
        try {
            String url2 = jiraBaseUrl + "/rest/webhooks/1.0/webhook";
            // Jira's response text is returned to the caller unchanged; no parsing or filtering
            // happens here.
            return jiraoAuthClient.doGetToJson(url2, jiraAdminAccessToken);
        } catch (JSONException | OAuthException | IOException | URISyntaxException e) {
            // Only the four checked exceptions are caught here; any other runtime exception
            // propagates to Spring.
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "  ==> ", e);
            // The failure is reported in the body as a JSON object with status "500" and a
            // localized message, not through the HTTP status.
            return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
        }
    }

    /**
     * 增加WebHook
     *
     * @param webHookBean webHookBean
     * @param request     request
     * @return Jira 返回的数据
     * @throws JSONException
     */
    @RequestMapping(value = "/addWebHook", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String addWebHook(@RequestBody WebHookBean webHookBean, HttpServletRequest request) throws JSONException {
        // Logs the incoming bean before any validation, so malformed requests are still visible in
        // the log.
        logger.info(String.format("webHookBean = %s  ", webHookBean.toString()));
        try {
            String url = jiraBaseUrl + "/rest/webhooks/1.0/webhook";
            // Copies five bean fields into the body sent to Jira's webhook REST resource; absent
            // bean values are passed to JSONObject.put as they are.
            JSONObject jo = new JSONObject();
            jo.put("name", webHookBean.getName());
            jo.put("url", webHookBean.getUrl());
            jo.put("events", webHookBean.getEvents());
            jo.put("filters", webHookBean.getFilters());
            jo.put("excludeBody", webHookBean.getExcludeBody());

            // Length is computed from the UTF-8 encoding to match the bytes streamed below; e.g. a
            // name of two CJK characters counts as 6 bytes, not 2, so using String.length() would
            // truncate the body.
            long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();

            // Unlike getWebHook, the client is constructed with the full endpoint URL rather than
            // the Jira base URL.
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            // The serialized JSON is serialized a second time for the stream; both serializations
            // must match for the declared length to be correct.
            return jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));

        } catch (Exception e) {
            // Any exception, including runtime ones, is turned into the same localized "500" JSON
            // body.
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
        }
    }

    /**
     * 更新WebHook
     *
     * @param webHookBean webHookBean
     * @param request     request
     * @return Jira 返回的数据
     * @throws JSONException
     */
    @RequestMapping(value = "/updateWebHook", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String updateWebHook(@RequestBody WebHookBean webHookBean, HttpServletRequest request) throws JSONException {
        logger.info(String.format("webHookBean = %s  ", webHookBean.toString()));
        try {
            // The webhook id from the bean becomes the last path segment, so the bean must carry
            // the id of an existing registration.
            String url = jiraBaseUrl + "/rest/webhooks/1.0/webhook/" + webHookBean.getId();
            JSONObject jo = new JSONObject();
            jo.put("name", webHookBean.getName());
            jo.put("url", webHookBean.getUrl());
            // Only name, url and excludeBody are sent on update; events and filters from the bean
            // are not included in this body.
            jo.put("excludeBody", webHookBean.getExcludeBody());

            long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();

            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            // Sent as PUT, with the content length again derived from UTF-8 bytes as in
            // addWebHook.
            return jiraoAuthClient.doPut(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
        } catch (Exception e) {
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
        }
    }


    /**
     * 接收webhook的通知，以及推送消息
     *
     * @param data    webhook发出的数据
     * @param request request
     * @return 返回信息
     */
    @RequestMapping(value = "/webhook", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public synchronized String webhook1(@RequestBody String data, HttpServletRequest request) {
        // The raw payload is logged in full before parsing, which helps when parsing later fails.
        logger.info(String.format("data = %s  ", data));
        try {
            // A payload that is not a JSON object throws JSONException, which is caught below, and
            // the method returns "".
            JSONObject jsonObject = new JSONObject(data);
            // Computed once per request and reused for every message link built later in this
            // call.
            String localPath = DsdHelper.localPathUrl(request, scheme);
            // User deletion and update events are forwarded before the issue handling below; a
            // payload with both "user" and "issue" gets both treatments.
            if (jsonObject.has("webhookEvent") &&
                    ("user_deleted".equals(jsonObject.get("webhookEvent").toString()) ||
                            "user_updated".equals(jsonObject.get("webhookEvent").toString())) &&
                    jsonObject.has("user")) {
                JSONObject user = jsonObject.getJSONObject("user");
                updateOrDelUser(user);
            }
            // Stores a Locale in the HTTP session under ConstantsUtils.DEFAULT_LOCALE before any
            // message text is built, since all later text is looked up through I18nUtil.
            if (Objects.nonNull(defaultCountry) && Objects.nonNull(defaultLanguage)) {
                logger.info(String.format("language-country:%s-%s", defaultLanguage, defaultCountry));
                Locale locale = new Locale(defaultLanguage, defaultCountry);
                request.getSession().setAttribute(ConstantsUtils.DEFAULT_LOCALE, locale);
            }
            // Payloads without an "issue" key (such as pure user events) skip all messaging and
            // end with "".
            if (jsonObject.has("issue")) {
                JSONObject issue = jsonObject.getJSONObject("issue");
                if (Objects.nonNull(issue)) {
                    // getString throws if the issue has no "id", which aborts the whole event
                    // through the JSONException handler.
                    String issueId = issue.getString("id");
                    // Works on a re-parsed copy of the issue when reading fields, leaving the
                    // received object untouched.
                    JSONObject jo = new JSONObject(issue.toString());
                    JSONObject fields = jo.getJSONObject("fields");
                    // Defaults are empty strings, so the later checks still run when "fields" is
                    // absent; resolution is then "", which the status path treats as unresolved.
                    String summary = "", reporterUserName = "", reporterUserKey = "", resolution = "";
                    //TODO 获取通知映射集合
                    getNoticeMappingList(issueId);
                    //TODO 此判断的是 创建者默认收到消息
                    if (fields != null) {
                        summary = fields.getString("summary");
                        JSONObject reporter = fields.getJSONObject("reporter");
                        // Reporter name is used later in the participants query; the key is used
                        // for notice checks and for WeChat lookups.
                        reporterUserName = reporter.getString("name");
                        reporterUserKey = reporter.getString("key");
                        // String.valueOf of a JSON null gives "null", which statusSendMsg checks
                        // for literally to decide whether the issue is resolved.
                        resolution = String.valueOf(fields.get("resolution"));
                    }
                    //TODO 判断为修改状态事件
                    Object issueEventTypeName = jsonObject.get("issue_event_type_name");
                    if (Objects.nonNull(issueEventTypeName)) {
                        String typeName = issueEventTypeName.toString();
                        // The reporter is messaged only when their notice setting is open; with no
                        // matching setting, isOpenNotice defaults to true.
                        if (isOpenNotice(issueId, reporterUserKey)) {
                            logger.warn("------------------ " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.webhook.tip-1") + "...");
                            // "issue_generic" events go to the status path, which itself looks
                            // only at changelog items whose field is "status".
                            if (typeName.equals("issue_generic")) {
                                statusSendMsg(jsonObject, summary, reporterUserKey, localPath, issueId, resolution);
                            }
                            //TODO 判断为评论事件
                            if (typeName.equals("issue_commented") || typeName.equals("issue_comment_edited")) {
                                try {
                                    // Comment failures for the reporter are logged and swallowed
                                    // so that participants are still processed afterwards.
                                    commentSendMsg(jsonObject, issueId, summary, reporterUserKey, localPath);
                                } catch (OAuthException | URISyntaxException | IOException e) {
                                    logger.error(" comment SendMsg to reporter failed!!! ==> ", e);
                                }
                            }
                        }
                        //TODO 以下是对 并查集数据中所有已关注人 发送通知
                        logger.warn("------------------ " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.webhook.tip-2") + "...");
                        // Participant processing runs for every event type once issueEventTypeName
                        // is present, whether or not the reporter was notified.
                        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
                        String response = null;
                        try {
                            // The reporter name, issue id and Confluence base URL are concatenated
                            // into the query string as-is; the plugin endpoint answers with the
                            // service desk request details.
                            response = jiraoAuthClient.doGet((jiraBaseUrl + pluginBaseUrl + "/serviceDeskRequest/getRequestByIssueIdForCustomer?userName=" + reporterUserName + "&issueId=" + issueId + "&confluenceBaseUrl=" + confluenceBaseUrl), jiraAdminAccessToken);
                        } catch (OAuthException | URISyntaxException | IOException e) {
                            logger.error(" getRequestByIssueIdForCustomer failed!!! ==> ", e);
                        }
                        // A failed fetch leaves response null, skipping participants and returning
                        // "" through the outer return.
                        if (response != null) {
                            JSONObject requestBean = new JSONObject(response);
                            // getJSONObject and getJSONArray throw JSONException on missing keys
                            // rather than returning null, so an incomplete response ends in the
                            // outer catch.
                            JSONObject requestDetailsBean = requestBean.getJSONObject("requestDetailsBean");
                            if (requestDetailsBean != null) {
                                JSONArray participants = requestDetailsBean.getJSONArray("participants");
                                if (participants != null) {
                                    for (int i = 0; i < participants.length(); i++) {
                                        JSONObject participant = participants.getJSONObject(i);
                                        String userKey = participant.getString("userKey");
                                        // Each participant is checked against the same notice list
                                        // loaded for this issue.
                                        if (isOpenNotice(issueId, userKey)) {
                                            WeChatAndJiraUserBean participantUser = weChatAndJiraUserService.getWeChatAndJiraUserByJiraUserKey(userKey);
                                            // A participant without a stored mapping gets 0, which
                                            // fails the check below and is skipped.
                                            int bind = Objects.nonNull(participantUser) ? participantUser.getIsBind() : 0;
                                            // Only a bind value of exactly 2 allows a message; any
                                            // other value skips the participant silently.
                                            if (bind == 2) {
                                                if (typeName.equals("issue_generic")) {
                                                    // An exception from statusSendMsg is not caught
                                                    // here, so it stops the loop for the remaining
                                                    // participants and falls to the outer handler.
                                                    statusSendMsg(jsonObject, summary, userKey, localPath, issueId, resolution);
                                                }
                                                //TODO 判断为评论事件
                                                if (typeName.equals("issue_commented") || typeName.equals("issue_comment_edited")) {
                                                    try {
                                                        commentSendMsg(jsonObject, issueId, summary, userKey, localPath);
                                                    } catch (OAuthException | URISyntaxException | IOException e) {
                                                        logger.error(" comment SendMsg to reporter failed!!! ==> ", e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The HTTP response body is "" on every path; Jira gets no
                                    // result detail from this endpoint.
                                    return "";
                                }
                            }
                            return "";
                        }
                    }
                    return "";
                }
            }

        } catch (JSONException e) {
            logger.error(" webhook1 failed!!! ==> ", e);
        } catch (OAuthException | URISyntaxException | IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 当用户信息发生变化或删除的时候，更新映射表的信息或者删除映射表的数据
     *
     * @param jsonObject 信息
     */
    public void updateOrDelUser(JSONObject jsonObject) {
        // A null user object makes this a no-op.
        if (Objects.nonNull(jsonObject)) {
            try {
                // Missing attributes are sent as empty strings rather than omitted, so the
                // receiving endpoint always sees all four keys.
                String name = jsonObject.has("name") ? jsonObject.getString("name") : "";
                String key = jsonObject.has("key") ? jsonObject.getString("key") : "";
                String emailAddress = jsonObject.has("emailAddress") ? jsonObject.getString("emailAddress") : "";
                String displayName = jsonObject.has("displayName") ? jsonObject.getString("displayName") : "";
                // The same request is sent for both deletion and update events; the body does not
                // carry the event type.
                String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/updateOrDelUser";
                JSONObject jo = new JSONObject();
                jo.put("jiraUserKey", key);
                jo.put("jiraUserName", name);
                jo.put("jiraUserEmail", emailAddress);
                jo.put("displayName", displayName);

                // UTF-8 byte length, matching the stream passed below, as in addWebHook.
                long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
                // The response is ignored; only exceptions signal failure, and they are only
                // printed.
                jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
            } catch (JSONException | OAuthException | IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 状态及满意度推送
     *
     * @param jsonObject 接收的数据
     * @param summary    标题
     * @param jiraUserKey 要收到信息的jira用户
     */
    private void statusSendMsg(JSONObject jsonObject, String summary, String jiraUserKey, String localPath, String issueId, String resolution) throws JSONException, OAuthException, IOException, URISyntaxException {
        // Key of the user who triggered the event, or "" when the payload has no user or the user
        // has no key.
        String webhookTriggerUserKey = "";
        if (jsonObject.has("user")) {
            JSONObject agentUser = jsonObject.getJSONObject("user");
            if (agentUser.has("key")) {
                webhookTriggerUserKey = agentUser.getString("key");
            }
        }
        // A recipient is not told about a change they made themselves; with an empty trigger key,
        // every recipient with a non-empty key passes.
        if (!webhookTriggerUserKey.equals(jiraUserKey)) {
            // Throws JSONException when "changelog" is absent, which propagates to webhook1.
            JSONObject changelog = jsonObject.getJSONObject("changelog");
            if (changelog != null) {
                JSONArray items = changelog.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);

                    // Each changelog item for the status field produces one message, so a
                    // changelog with two status items sends two messages.
                    if ("status".equals(o.getString("field"))) {
                        String newStatus = o.getString("toString");
                        // The mapping is looked up per status item, inside the loop.
                        WeChatAndJiraUserBean user = weChatAndJiraUserService.getWeChatAndJiraUserByJiraUserKey(jiraUserKey);
                        if (Objects.nonNull(user)) {
                            String encodeWeChatUserId = CryptoUtil.encodeSrc(user.getWeChatUserId());
                            // The link carries the encoded WeChat user id and the Jira issue id as
                            // requestId, both needed to open the request page.
                            String link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&requestId=%s", localPath, encodeWeChatUserId, issueId);
                            // Message text is assembled from localized fragments around the quoted
                            // summary and the new status name.
                            String msg = I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-1") + "“" + summary + "”" + I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-2") + "“" + newStatus + "”" + I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-3");
                            String titleInfo = I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-4");
                            WechatMessageUtil.sendMsg(user, msg, titleInfo, link);
                            // A resolution that is neither the JSON null text "null" nor empty
                            // triggers a second, feedback message after the status message.
                            if (!"null".equals(resolution) && !"".equals(resolution)) {
                                //TODO 获得反馈的Token
                                Map params = new HashMap<>();
                                params.put("issueId", issueId);
                                String newUrl = jiraBaseUrl + pluginBaseUrl + "/serviceDeskRequest/getFeedbackToken";
                                AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, newUrl, null);
                                try {
                                    // Asks the plugin for a feedback token for this issue; only
                                    // its non-emptiness matters here, and the token itself is not
                                    // placed in the link.
                                    String result = client.doGetToJson(newUrl, jiraAdminAccessToken, params);
                                    JSONObject rateObj = new JSONObject(result);
                                    JSONObject values = rateObj.getJSONObject("values");
                                    String token = values.getString("token");
                                    if (StringUtils.isNotEmpty(token)) {
                                        // Same link as before plus isFeedback=true, reusing the
                                        // encoded WeChat id computed above.
                                        link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&requestId=%s&isFeedback=true", localPath, encodeWeChatUserId, issueId);
                                        msg = I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-5") + "“" + summary + "”" + I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-6");
                                        titleInfo = I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-7");
                                        WechatMessageUtil.sendMsg(user, msg, titleInfo, link);
                                    }
                                } catch (Exception ignored) {
                                }

                            }
                        } else {
                            // The user value is printed as null because this branch runs only when
                            // no mapping exists.
                            logger.warn(String.format("数据为空 jiraUserKey：%s user：%s", jiraUserKey, null));
                        }
                    }
                }
            }
        }
    }

    /**
     * 评论推送
     *
     * @param jsonObject 接收的数据
     * @param issueId    工单Id
     * @param summary    标题
     * @param jiraUserKey 接收人UserKey
     * @throws JSONException JSONException
     */
    private void commentSendMsg(JSONObject jsonObject, String issueId, String summary, String jiraUserKey, String localPath) throws JSONException, OAuthException, IOException, URISyntaxException {
        // Throws JSONException when the payload has no "comment", which propagates to webhook1.
        JSONObject comment = jsonObject.getJSONObject("comment");
        if (comment != null) {
            String commentId = comment.getString("id");
            if (StringUtils.isNotEmpty(commentId)) {
                //TODO 根据评论Id查询出，此评论是否公开，如果是公开则发送消息，私有则不用
                String url = String.format("%s/rest/servicedeskapi/request/%s/comment/%s", jiraBaseUrl, issueId, commentId);
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
                // Each recipient triggers its own fetch of the same comment, so one comment event
                // with several participants makes several identical calls.
                String response = jiraoAuthClient.doGet(url, jiraAdminAccessToken);
                JSONObject commentJson = new JSONObject(response);
                if (commentJson.has("public")) {
                    String publicStatus = commentJson.getString("public");
                    // Only the exact text "true" counts as public; internal comments send nothing.
                    if ("true".equals(publicStatus)) {
                        JSONObject authorJO = commentJson.getJSONObject("author");
                        String authorKey = authorJO.getString("key");
                        // The comment's author is not notified of their own comment; the check
                        // uses the fetched author, not the webhook's user.
                        if (!authorKey.equals(jiraUserKey)) {
                            WeChatAndJiraUserBean user = weChatAndJiraUserService.getWeChatAndJiraUserByJiraUserKey(jiraUserKey);
                            if (Objects.nonNull(user)) {
                                String encodeWeChatUserId = CryptoUtil.encodeSrc(user.getWeChatUserId());
                                String link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&requestId=%s", localPath, encodeWeChatUserId, issueId);
                                // Message text joins the localized prefix, the raw summary and a
                                // localized suffix; the link is the same request link as in status
                                // messages.
                                WechatMessageUtil.sendMsg(user, I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-1") + summary + " " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.commentSendMsg.tip-2"),
                                        I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.commentSendMsg.tip-3"), link);
                            } else {
                                logger.warn(String.format(I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-8") + " jiraUserKey：%s user：%s", jiraUserKey, null));
                            }
                        }
                    }
                } else {
                    // Logged when the service desk response has no "public" key, so visibility
                    // could not be decided.
                    logger.warn(String.format(I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-8") + " jiraUserKey：%s publicStatus：%s", jiraUserKey, null));
                }
            } else {
                // An empty comment id skips the visibility lookup and only logs the ids involved.
                logger.warn(String.format(I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.statusSendMsg.tip-8") + " jiraUserKey：%s issueId：%s ,commentId:%s", jiraUserKey, issueId, commentId));
            }
        }
    }

    /**
     * 获取通知映射集合
     *
     * @param issueId 工单Id
     */
    private void getNoticeMappingList(String issueId) {
        // Errors are logged and not rethrown, so webhook1 continues with whatever list the field
        // holds.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("issueId", issueId);
            String newUrl = jiraBaseUrl + pluginBaseUrl + "/serviceDeskRequest/getNoticeList";
            AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, newUrl, null);
            // The plugin endpoint returns the notice settings for this issue under "values".
            String result = client.doGetToJson(newUrl, jiraAdminAccessToken, params);
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("values")) {
                // Replaced only when "values" is present; entries are later matched by issueId and
                // userKey.
                noticeMappingList = jsonObject.getJSONArray("values");
            }
        } catch (Exception e) {
            logger.error(String.format(I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.getNoticeMappingList.tip-1") + "，issueId = %s", issueId), e);
        }
    }

    /**
     * 是否打开通知
     *
     * @param issueId 工单Id
     * @return true- 打开
     */
    private Boolean isOpenNotice(String issueId, String userKey) {
        // Notification defaults to on: only an entry whose issueId and userKey both match can turn
        // it off.
        try {
            if (Objects.nonNull(noticeMappingList)) {
                int len = noticeMappingList.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = noticeMappingList.getJSONObject(i);
                    if (Objects.nonNull(jsonObject)) {
                        // getString throws on entries lacking issueId or userKey, which lands in
                        // the catch below and yields true.
                        if (issueId.equals(jsonObject.getString("issueId")) && userKey.equals(jsonObject.getString("userKey"))) {
                            // The first matching entry decides: status 1 means on, any other value
                            // off; e.g. {issueId:"10001",userKey:"bob",status:0} makes
                            // ("10001","bob") false while ("10001","alice") stays true.
                            return jsonObject.getInt("status") == 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.getAllIssueTypes.isOpenNotice.tip-1"), e);
            // A malformed list is treated as notifications on, so lookup errors never suppress
            // messages.
            return true;
        }
        // Also reached when the list is null or has no matching entry.
        return true;
    }
}
