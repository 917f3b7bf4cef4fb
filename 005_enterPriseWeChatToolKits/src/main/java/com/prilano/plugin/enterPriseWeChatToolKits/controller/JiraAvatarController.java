/*
 * Exposes two endpoints that relay avatar operations to a plugin REST resource at jiraBaseUrl plus
 * pluginBaseUrl. They list the avatars for a user or set one chosen avatar. Each request builds a
 * GET URL with URL-encoded query values, calls it through a new AtlassianOAuthClient using the
 * configured access token, and returns Jira's JSON text unchanged. The listed checked exceptions
 * are logged and replaced by a JSON body with status "500" and a localized message.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 该类主要用于处理JIRA 用户头像相关的操作
 */
@Controller
@RequestMapping("/jiraAvatars")
public class JiraAvatarController {

	@Value("${consumerKey}")
	private String consumerKey;

	@Value("${consumerPrivateKey}")
	private String consumerPrivateKey;

	@Value("${jiraBaseUrl}")
	private String jiraBaseUrl;

	/**
	 * Path of the plugin's REST resource, appended directly after jiraBaseUrl to form each relay
	 * URL.
	 */
	@Value("${pluginBaseUrl}")
	private String pluginBaseUrl;

	@Value("${jiraAdminAccessToken}")
	private String jiraAdminAccessToken;

	private static final Logger logger = Logger.getLogger(JiraAvatarController.class);

	//获取jira所有头像
	@RequestMapping(value = "getAllAvatars", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String getAllAvatar(@RequestParam String userName) throws JSONException {
		logger.info(String.format("userName = %s  ", userName));
		AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl,null);
		try {
			// URL-encoding the user name keeps characters such as "&" or spaces from splitting or
			// breaking the query, e.g. "a b" is sent as "a+b".
			String url2 = jiraBaseUrl + pluginBaseUrl + "/jiraAvatar/allAvatar?userName=" + URLEncoder.encode(userName, "UTF-8");
			String result= jiraoAuthClient.doGetToJson(url2, jiraAdminAccessToken);
			return result;
			//其他的异常 用户暂时不需要感知 直接打印输出到日志，然后直接返回 服务器异常信息，避免暴露内部信息
		} catch (JSONException | OAuthException | IOException | URISyntaxException e) {
			logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==\u003e ", e);
			return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
		}
	}

	/**
	 * 设置用户头像
	 * @param userName  jira用户名
	 * @param avatarId  选择的头像Id
	 * @return 接口返回的JSON字符串
	 * @throws JSONException
	 */
	//设置头像
	@RequestMapping(value = "setCustomUserAvatar", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String setCustomUserAvatar(@RequestParam String userName,@RequestParam String avatarId) throws JSONException {
		logger.info(String.format("userName = %s  ", userName));
		AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl,null);
		try {
			// Setting an avatar is also sent as a GET, with both userName and avatarId encoded as
			// query values.
			String url = jiraBaseUrl + pluginBaseUrl + "/jiraAvatar/setCustomUserAvatar?userName=" + URLEncoder.encode(userName, "UTF-8") +"&avatarId="+URLEncoder.encode(avatarId, "UTF-8");
			String result= jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
			return result;
			//其他的异常 用户暂时不需要感知 直接打印输出到日志，然后直接返回 服务器异常信息，避免暴露内部信息
		} catch (JSONException | OAuthException | IOException | URISyntaxException e) {
			logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==\u003e ", e);
			return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
		}

	}

}
