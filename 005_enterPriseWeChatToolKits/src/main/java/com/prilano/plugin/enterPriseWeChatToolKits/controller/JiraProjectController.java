/*
 * Maps the /project path and receives the Jira URL, the OAuth consumer key and private key, and
 * the admin access token from configuration. It defines no request handlers of its own.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 该类主要用于处理JIRA 项目相关的操作
 */
@Controller
@RequestMapping("/project")
public class JiraProjectController {
	private static final Logger logger = Logger.getLogger(JiraProjectController.class);
	@Value("${jiraBaseUrl}")
	private String jiraBaseUrl;

	@Value("${consumerKey}")
	private String consumerKey;

	@Value("${consumerPrivateKey}")
	private String consumerPrivateKey;

	@Value("${jiraAdminAccessToken}")
	private String jiraAdminAccessToken;
}
