/*
 * Returns the Jira base URL so a client can display it. The value is read from the properties file
 * through PropertiesFileUtils on each call, not from an injected value.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 配置Controller
 * 用于将jira地址回显
 */
@Controller
@RequestMapping("/jiraConfig")
public class JiraConfigController {


	private static final Logger logger = Logger.getLogger(JiraConfigController.class);
	@RequestMapping(value = "/getJiraBaseUrl", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String getJiraBaseUrl() throws JSONException {

		try {
			String jiraBaseUrl= PropertiesFileUtils.getValueByKey("jiraBaseUrl");
			String result=new JSONObject().put("jiraBaseUrl",jiraBaseUrl).toString();
			return  result;
		}catch (Exception e){
			logger.error("jiraConfig --> getJiraBaseUrl ==> getJiraBaseUrl failed!!!",e);
			// Any failure to read the value yields an empty string under the same key, so callers
			// still receive a jiraBaseUrl field.
			return  new JSONObject().put("jiraBaseUrl","").toString();
		}
	}
}
