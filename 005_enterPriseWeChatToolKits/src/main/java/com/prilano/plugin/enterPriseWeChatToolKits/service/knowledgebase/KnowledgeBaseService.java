/*
 * Contract for knowledge-base step handlers, which inherit WeChatServiceService's methods and
 * redeclare getStepOperate with the same signature.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;

/**
 * @Description: jira知识库 服务Base,继承公共方法
 */
public interface KnowledgeBaseService extends WeChatServiceService {

    @Override
    StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService);
}
