/*
 * Relays two read-only issue queries to a plugin REST resource at jiraBaseUrl plus pluginBaseUrl:
 * the status-change history of an issue and its approvers with their approval history. Each
 * endpoint builds a GET URL with URL-encoded issueId and userName, calls it through a new
 * AtlassianOAuthClient using the configured access token, and returns the JSON text unchanged. The
 * listed checked exceptions are logged, and the caller gets a JSON body with status "500" and a
 * localized message instead.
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

@Controller
@RequestMapping("/issue")
public class JiraIssueController {

	private static final Logger logger = Logger.getLogger(JiraIssueController.class);

	@Value("${sCorpID}")
	private String sCorpID;

	@Value("${secret}")
	private String secret;

	@Value("${jiraBaseUrl}")
	private String jiraBaseUrl;

	/**
	 * Appended directly after jiraBaseUrl, so the plugin resource paths below resolve on the same
	 * Jira host.
	 */
	@Value("${pluginBaseUrl}")
	private String pluginBaseUrl;

	@Value("${consumerKey}")
	private String consumerKey;

	@Value("${consumerPrivateKey}")
	private String consumerPrivateKey;

	@Value("${jiraAdminAccessToken}")
	private String jiraAdminAccessToken;

	//获取jira卡的状态变更历史
	@RequestMapping(value = "issueChangeStatusHistory", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String issueChangeStatusHistory(@RequestParam String issueId,@RequestParam String userName) throws JSONException {
		logger.info(String.format("issueId = %s  ", issueId));
		AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl,null);

		try {
			// Both values are URL-encoded, so an issue key or user name containing "&" or "="
			// cannot add extra query parameters.
			String url2 = jiraBaseUrl + pluginBaseUrl + "/jiraIssueStatus/getAllChangeItems?issueId=" + URLEncoder.encode(issueId, "UTF-8") + "&userName=" + URLEncoder.encode(userName, "UTF-8");
			String result= jiraoAuthClient.doGetToJson(url2, jiraAdminAccessToken);
			return result;
		//其他的异常 用户暂时不需要感知 直接打印输出到日志，然后直接返回 服务器异常信息，避免暴露内部信息
		} catch (JSONException | OAuthException | IOException | URISyntaxException e) {
			logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==\u003e ", e);
			return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
		}
	}


	//获取jira卡上的审批人与审批历史
	@RequestMapping(value = "issueApprovals", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String issueApprovals(@RequestParam String issueId, @RequestParam String userName) throws JSONException {
		logger.info(String.format("issueId = %s userName = %s   ", issueId, userName));
		AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl,null);

		try {
			// The plugin resource expects the issue under the query name "issue" rather than
			// "issueId", and the order of parameters does not matter.
			String url2 = jiraBaseUrl + pluginBaseUrl + "/approvals/getApprovals?userName=" + URLEncoder.encode(userName, "UTF-8") +"&issue=" + URLEncoder.encode(issueId, "UTF-8");
			String result= jiraoAuthClient.doGetToJson(url2, jiraAdminAccessToken);
			return result;
			//其他的异常 用户暂时不需要感知 直接打印输出到日志，然后直接返回 服务器异常信息，避免暴露内部信息
		} catch (JSONException | OAuthException | IOException | URISyntaxException e) {
			logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==\u003e ", e);
			return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
		}
	}
}
