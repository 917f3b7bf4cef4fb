/*
 * Declares one step of the chat menu: showMessage and getStepOperate build a reply from the user's
 * numeric input and record, and returnHome builds the home reply. ChooseServiceFactory and
 * WeChatStepManage dispatch to implementations of it.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;

public interface WeChatServiceService {

    StringBuilder showMessage(int userMeeageBox,int userNumCount,WeChatAndJiraUserBean weChatAndJiraUserBean,String userCreateName,InterfaceDataService interfaceDataService,String homePage);

    StringBuilder getStepOperate(int userMeeageBox,int userNumCount,WeChatAndJiraUserBean weChatAndJiraUserBean,String userCreateName,String returnOperate,InterfaceDataService interfaceDataService);

    StringBuilder returnHome(WeChatAndJiraUserBean weChatAndJiraUserBean);
}
