/*
 * Step handler contract for quick-create: it extends WeChatServiceService and redeclares
 * getStepOperate with the local path and an InterfaceDataService, so each step implementation
 * builds its reply from these.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;

public interface QuickCreateService extends WeChatServiceService {

    /**
     * 获取操作步骤消息
     * @param homePage
     * @param step
     * @param user
     * @param content
     * @return
     */
    @Override
    StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService);
}
