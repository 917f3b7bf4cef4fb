/*
 * Handles the service-desk entry of the WeChat menu flow. getStepOperate builds a link to this
 * application's /wechat/index page with the user's WeChat ID run through CryptoUtil.encodeSrc, and
 * sends it to the user with WechatMessageUtil.sendMsg. showMessage does nothing, and returnHome
 * uses the inherited WeChatUserDataServiceImpl behaviour.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.impl;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import org.springframework.stereotype.Service;

@Service
public class EnterServiceDeskServiceImpl extends WeChatUserDataServiceImpl implements WeChatServiceService {
    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
        // This option has no text to show, so it returns null.
        return null;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // 发送带加密用户ID的服务台入口链接
        String url = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s", localPath, CryptoUtil.encodeSrc(user.getWeChatUserId()));

        // The link goes out as its own message here, so the caller receives no reply text from
        // this method.
        WechatMessageUtil.sendMsg(user, "点击进入服务台！", "进入服务台", url);
        // Returns null even after sending; the link message is the only output.
        return null;
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }

}
