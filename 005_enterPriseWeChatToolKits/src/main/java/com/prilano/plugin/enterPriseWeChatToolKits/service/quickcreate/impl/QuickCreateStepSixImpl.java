/*
 * Last quick-create step: showMessage passes the local base path, the user's input, the user and
 * the data service to the inherited createRequest and returns its reply. getStepOperate returns a
 * fixed text, and returnHome defers to the base class.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;

import org.springframework.stereotype.Service;

@Service
public class QuickCreateStepSixImpl extends WeChatUserDataServiceImpl implements QuickCreateService {
    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
       return super.createRequest(localPath, content, user, interfaceDataService);
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // Returns the same fixed text whatever the arguments are.
        return new StringBuilder("第二部");
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }
}
