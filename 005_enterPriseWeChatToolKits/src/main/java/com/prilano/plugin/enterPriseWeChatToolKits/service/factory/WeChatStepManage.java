/*
 * Holds one WeChatServiceService chosen by the caller through the setter and forwards showMessage
 * to it with all arguments unchanged, so the setter must run before showMessage.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.factory;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;

public class WeChatStepManage {

    private WeChatServiceService weChatServiceService;

    public void setWeChatServiceService(WeChatServiceService weChatServiceService) {
        this.weChatServiceService = weChatServiceService;
    }


    /**
     * With no service set, the field is null and this throws NullPointerException.
     */
    public StringBuilder showMessage(int userMeeageBox,int userNumCount,WeChatAndJiraUserBean weChatAndJiraUserBean,String userCreateName,InterfaceDataService interfaceDataService,String homePage){
        return weChatServiceService.showMessage(userMeeageBox, userNumCount, weChatAndJiraUserBean, userCreateName, interfaceDataService, homePage);
    }

}
