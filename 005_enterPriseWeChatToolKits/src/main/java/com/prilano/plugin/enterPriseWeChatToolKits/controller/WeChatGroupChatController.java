/*
 * Exposes HTTP endpoints that create an enterprise WeChat app group chat from Jira user keys and
 * post a text message into a chat. createGroupChat resolves each key to a bound WeChat user id
 * through WeChatAndJiraUserService and adds the reporter. It removes duplicates, posts the create
 * request with a token from WeChatTokenUtil, then reads the returned chatid and sends a greeting
 * into the new chat. sendMessageToGroupChat sends the same kind of message to an existing chat id.
 * Both build the payload by merging the nested content map from typeToBeanContent with the fields
 * of WeChatGroupChatSendMessageBean before JSON-encoding it.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.beans.TextCardBean;
import com.prilano.plugin.enterPriseWeChatToolKits.beans.WeChatGroupChatBean;
import com.prilano.plugin.enterPriseWeChatToolKits.beans.WeChatGroupChatSendMessageBean;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WeChatTokenUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.common.CommonResult;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.oauth.OAuthException;

import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/WeChatGroupChat")
public class WeChatGroupChatController {
    /**
     * 接口地址  post请求 https://qyapi.weixin.qq.com/cgi-bin/appchat/create?access_token=ACCESS_TOKEN
     */
    private static final String CREATE_WECHAT_GROUP_URL = PropertiesFileUtils.getValueByKey("weChatApiBaseUrl") + "/cgi-bin/appchat/create";

    /**
     * The send endpoint for app group chats. Like the create URL, its base comes from the
     * weChatApiBaseUrl property, read once when the class loads, and the access token is appended
     * per call.
     */
    private static final String CREATE_WECHAT_GROUP_SEND_URL = PropertiesFileUtils.getValueByKey("weChatApiBaseUrl") + "/cgi-bin/appchat/send";

    /**
     * Maps Jira user keys to bound WeChat user ids. It is used both for the member list and for
     * the reporter, who becomes chat owner.
     */
    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;

    /**
     * Reads body keys userKey (a single value or a JSON array), reporter and title. On success it
     * returns the raw response of the greeting send; every failure path returns a failed result
     * with a message.
     */
    @RequestMapping(value = "/createGroupChat", method = RequestMethod.POST)
    public CommonResult<Object> createGroupChat(@RequestBody Map<String, Object> map) {
        List<String> wechatIds = new ArrayList<>();
        // A missing userKey fails at once, before any lookup.
        if (map.get("userKey") == null) {
            return CommonResult.failed("企业微信用户id错误");
        }
        // Jackson delivers a JSON array in the body as an ArrayList, and each element is looked up
        // by its toString() value.
        if (map.get("userKey") instanceof ArrayList) {
            List<?> lists = (ArrayList) map.get("userKey");
            lists.forEach(key -> {
                WeChatAndJiraUserBean reporterUser1 = null;
                try {
                    reporterUser1 = weChatAndJiraUserService.getWeChatAndJiraUserByJiraUserKey(key.toString());
                } catch (URISyntaxException | OAuthException | JSONException | IOException e1) {
                    e1.printStackTrace();
                }
                // Only users with a non-empty WeChat id are kept, so unbound keys drop out
                // silently.
                if (reporterUser1 != null && reporterUser1.getWeChatUserId() != null
                        && !"".equals(reporterUser1.getWeChatUserId())) {
                    wechatIds.add(reporterUser1.getWeChatUserId());
                }
            });

        } else {
            // Single-key path, with the same lookup and filtering as the array branch.
            WeChatAndJiraUserBean reporterUser = null;
            try {
                reporterUser = weChatAndJiraUserService.getWeChatAndJiraUserByJiraUserKey(map.get("userKey").toString());
            } catch (URISyntaxException | OAuthException | JSONException | IOException e) {
                e.printStackTrace();
            }
            if (reporterUser != null && reporterUser.getWeChatUserId() != null
                    && !"".equals(reporterUser.getWeChatUserId())) {
                wechatIds.add(reporterUser.getWeChatUserId());
            }
        }
        // 可能会有绑定用户数量为0的情况，此时无须创建，直接返回
        if (wechatIds.size() <= 0) {
            return CommonResult.failed("没有对应创建群聊的用户");
        }
        // A missing reporter becomes the empty string, which is still passed to the lookup.
        String reporter = map.get("reporter") == null ? "" : map.get("reporter").toString();
        // 项目关键字 为标题
        String title = map.get("title") == null ? "" : map.get("title").toString();
        // An empty title becomes "default", so the chat name and the greeting text always have a
        // value.
        if (title == null || "".equals(title)) {
            title = "default";
        }
        try {
            WeChatAndJiraUserBean reporterUser = weChatAndJiraUserService.getWeChatAndJiraUserByJiraUserKey(reporter);// 根据jiraKey 查询

            // If the reporter can't be resolved, nothing is created and control falls through to
            // the generic failure at the end.
            if (reporterUser != null) {
                // The reporter is added before de-duplication. For example, userKey [a,b] with
                // reporter a gives [a,b,a] → distinct [a,b], size 2, which passes; userKey [a]
                // with reporter a gives [a], which fails the two-person check.
                wechatIds.add(reporterUser.getWeChatUserId());
                String token = WeChatTokenUtil.getToken();
                String url = CREATE_WECHAT_GROUP_URL;
                // With a null token the request goes out without an access_token parameter.
                if (token != null) {
                    url += "?access_token=" + token;
                }
                // 群聊人员去重
                List<String> stringList = wechatIds.stream().distinct().collect(Collectors.toList());
                // 去重后群聊人员少于等于1人，此时无须创建，直接返回
                if (stringList.size() <= 1) {
                    return CommonResult.failed("群聊人数最少为两人");
                }
                // 封装对象
                WeChatGroupChatBean weChatGroupChatBean = new WeChatGroupChatBean(title, reporterUser.getWeChatUserId(), stringList);
                // 发送请求
                String json = WebUtils.sentPost(url, WebUtils.beanToJsonStr(weChatGroupChatBean));
                // The create response is parsed here. If it lacks chatid, the toString() call
                // below throws, and the catch turns that into the generic failure.
                JSONObject jsonObject = JSONObject.parseObject(json);
                String msgtype = "text";
                String url1 = CREATE_WECHAT_GROUP_SEND_URL;
                if (token != null) {
                    url1 += "?access_token=" + token;
                }
                // Fixes the message type to "text" for the greeting sent into the newly created
                // chat.
                WeChatGroupChatSendMessageBean weChatGroupChatBean1 = new WeChatGroupChatSendMessageBean(jsonObject.get("chatid").toString(), msgtype, 0);
                // For "text" this yields {"text":{"content":...}} built from the title. The bean
                // fields are then merged beside the "text" key, so chatid and msgtype sit at the
                // top level of the JSON.
                Map<String, Object> target = typeToBeanContent(weChatGroupChatBean1.getMsgtype(), title, "");
                target.putAll(WebUtils.bean2map(weChatGroupChatBean1));
                String str = WebUtils.sentPost(url1, WebUtils.beanToJsonStr(target));
                return CommonResult.success(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommonResult.failed("群聊人员不足或暂未绑定企业微信");
    }

    /**
     * Parameters bind from the query string or form, and the mapping accepts any HTTP method. A
     * blank chatid is replaced by a fixed id; only a null msgtype defaults to "text", while an
     * empty one reaches the default branch of typeToBeanContent. Returns the raw send response, or
     * null on exception.
     */
    @RequestMapping("/sendMessageToGroupChat")
    public String sendMessageToGroupChat(String msgtype, String chatid, String title) {
        try {
            if (chatid == null || "".equals(chatid)) {
                chatid = "wrHnFUCwAAzz-_7_lTRXRde4NXU9_SYg";
            }
            if (msgtype == null) {
                msgtype = "text";
            }
            String token = WeChatTokenUtil.getToken();
            String url1 = CREATE_WECHAT_GROUP_SEND_URL;
            if (token != null) {
                url1 += "?access_token=" + token;
            }
            WeChatGroupChatSendMessageBean weChatGroupChatBean1 = new WeChatGroupChatSendMessageBean(chatid, msgtype, 0);
            Map<String, Object> target = typeToBeanContent(weChatGroupChatBean1.getMsgtype(), title, "");
            target.putAll(WebUtils.bean2map(weChatGroupChatBean1));
            String str = WebUtils.sentPost(url1, WebUtils.beanToJsonStr(target));
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the type-specific part of the payload as a single-key map named after msgtype.
     * "textcard" yields {"textcard": the card bean's fields}. Every other type, "text" included,
     * yields {"text":{"content":...}}. Content priority runs from the fallback, to the title-based
     * text, to the content argument, since each passing check overwrites the one before. Any
     * exception, including a null msgtype in the switch, returns an empty map.
     */
    public Map<String, Object> typeToBeanContent(String msgtype, String title, String content) {
        try {
            // Today's date in the yyyy年MM月dd日 pattern, used only inside the card description.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
            Map<String, Object> target = new HashMap<>();
            Map<String, Object> stringMap = new HashMap<>();
            switch (msgtype) {
                case "textcard":
                    TextCardBean textCardBean = new TextCardBean();

                    textCardBean.setBtntxt("更多");
                    //  title
                    textCardBean.setTitle(title);
                    // url
                    textCardBean.setUrl(
                            "http://plugin-host.example/weChatToolKits/wechat/index?code=YOUR_AUTH_CODE&state=0#");
                    // description
                    textCardBean.setDescription(
                            "<div class=\"gray\">" + sdf.format(new Date()) + "</div> <div class=\"normal\"> 恭喜你抽中iPhone 12pro plus一台，领奖码:520258</div><div class=\"highlight\">请于2020年10月10日前联系行 政同事领取</div>");

                    // The card bean is flattened to a map and nested under "textcard".
                    stringMap.put("textcard", WebUtils.bean2map(textCardBean));
                    break;

                // "text" has no body of its own and falls through into default.
                case "text":

                default:
                    // Here target becomes the inner content map, wrapped under the "text" key
                    // below.
                    stringMap = new HashMap<>();
                    // content
                    target.put("content", "暂无主题");
                    if (WebUtils.notNull(title)) {
                        target.put("content", "请求'" + title + "'讨论群");
                    }
                    if (WebUtils.notNull(content)) {
                        target.put("content", content);
                    }
                    stringMap.put("text", target);
                    break;
            }
            return stringMap;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }


}
