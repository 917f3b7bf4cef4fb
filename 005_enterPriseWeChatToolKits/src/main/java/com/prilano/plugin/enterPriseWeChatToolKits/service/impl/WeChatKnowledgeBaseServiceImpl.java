/*
 * Handles the knowledge-base option of the WeChat menu flow. getStepOperate answers every call
 * with the same fixed text, whatever the step, user or content, and does not use
 * interfaceDataService. showMessage returns null, and returnHome uses the inherited
 * WeChatUserDataServiceImpl behaviour.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.impl;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;

import org.springframework.stereotype.Service;

@Service
public class WeChatKnowledgeBaseServiceImpl extends WeChatUserDataServiceImpl implements WeChatServiceService {
    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
        return null;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // A new builder is made on each call, so callers may append to it without changing the
        // text later calls return.
        return new StringBuilder("查询知识库");
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }
}
