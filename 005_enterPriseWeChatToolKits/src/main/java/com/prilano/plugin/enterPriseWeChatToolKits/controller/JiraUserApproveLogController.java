/*
 * Records an approval made through WeChat Work by posting a log entry to a plugin endpoint inside
 * Jira. The handler decodes the approver's and the requesting user's WeChat IDs with CryptoUtil
 * and maps each to a Jira user key through WeChatAndJiraUserService. It then builds a JSON body
 * and posts it signed with the configured admin access token. Jira's reply is returned as is, and
 * any exception yields status "500" with a localized message.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.beans.UserApproveLogBean;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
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
 * 微信企业号用户审批
 */
@Controller
@RequestMapping("/userApproveLog")
public class JiraUserApproveLogController {

	@Value("${consumerKey}")
	private String consumerKey;

	@Value("${consumerPrivateKey}")
	private String consumerPrivateKey;

	@Value("${jiraBaseUrl}")
	private String jiraBaseUrl;

	@Value("${pluginBaseUrl}")
	private String pluginBaseUrl;

	@Value("${jiraAdminAccessToken}")
	private String jiraAdminAccessToken;

	@Autowired
	WeChatAndJiraUserService weChatAndJiraUserService;

	private static final Logger logger = Logger.getLogger(JiraUserApproveLogController.class);

	//新建审批记录
	@RequestMapping(value = "createUserApproveLog", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String createUserApproveLog(@RequestBody UserApproveLogBean userApproveLogBean) throws JSONException {
		logger.info(String.format("userApproveLogBean = %s  ", userApproveLogBean.toString()));
		try {
			String appvoreWechatId = CryptoUtil.decodeTarget(userApproveLogBean.getApproveWechatId());
			String weChatUserId = CryptoUtil.decodeTarget(userApproveLogBean.getWechatUserId());
			WeChatAndJiraUserBean w = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(appvoreWechatId);
			WeChatAndJiraUserBean w1 = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(weChatUserId);
			// Resolved in order: "-1" when the requester has no binding, then the bound Jira key
			// when one exists, and a non-empty userKey in the request body overrides both.
			String userKey = "-1";
			if (w1 != null) {
				userKey = w1.getJiraUserKey();
			}
			if (null != userApproveLogBean.getUserKey() && !"".equals(userApproveLogBean.getUserKey())) {
				//当前登录用户
				userKey = userApproveLogBean.getUserKey();
			}
			String url = jiraBaseUrl + pluginBaseUrl + "/jiraUserApproveLog/createApproveLog";
			JSONObject jo = new JSONObject();
			jo.put("messageInfo", userApproveLogBean.getMessageInfo());
			// With assertions disabled, a missing approver binding leaves w null. The next call
			// then throws NullPointerException, which the catch answers with status "500".
			assert w != null;
			jo.put("approveUserKey", w.getJiraUserKey());
			jo.put("optionType", userApproveLogBean.getOptionType());
			jo.put("userKey", userKey);
			// The two WeChat IDs are forwarded in their encoded form, not as the decoded values
			// used for the lookups.
			jo.put("approveWechatId", userApproveLogBean.getApproveWechatId());
			jo.put("wechatUserId", userApproveLogBean.getWechatUserId());
			// The length counts UTF-8 bytes, matching the bytes sent below, so a body containing
			// one Chinese character counts that character as 3.
			long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
			// The client is given the endpoint URL itself as its third argument.
			AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey,url,null);
			return jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
		}catch (Exception e) {
			logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "  ==\u003e " ,  e);
			return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
		}
	}
}
