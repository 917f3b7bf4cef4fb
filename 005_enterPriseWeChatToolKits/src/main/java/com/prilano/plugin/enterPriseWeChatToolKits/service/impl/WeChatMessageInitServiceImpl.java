/*
 * Produces the home-menu reply of the WeChat conversation and records in the per-user cache that
 * the user has been prompted. getStepOperate first lets the inherited isPrompting check answer.
 * Otherwise it builds the menu from a fixed question plus ConstantsUtils.homeTitle. Empty content
 * returns the menu unless the PROMPTING flag is already set, in which case it returns null.
 * Non-empty content sets PROMPTING to true and STEP to 0 for the user, then returns the menu.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.impl;

import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;

import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class WeChatMessageInitServiceImpl extends WeChatUserDataServiceImpl implements WeChatServiceService {

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // Any non-null reply from isPrompting ends the call at once, before the cache is touched.
        StringBuilder s = super.isPrompting(user.getWeChatUserId(),content);
        if(s!=null){
            return s;
        }
        String weChatUserId = user.getWeChatUserId();
        StringBuilder message = new StringBuilder("您需要什么帮助,请输入你要操作的序号？");
        message.append(ConstantsUtils.homeTitle);

        Map<String, Object> userMap = super.getUserCacheData(user.getWeChatUserId());
        if (Objects.equals(content, "")) {

            // The flag is read through getUserCache with the key alone. A missing value, or any
            // value whose text is not "true", counts as not prompting.
            boolean prompting = super.getUserCache(WeChatConstantEnum.PROMPTING.getValue()) != null
                    &&
                    Boolean.parseBoolean(super.getUserCache(WeChatConstantEnum.PROMPTING.getValue()).toString());
            if (!prompting) {
                return message;
            } else {
                // The user has already been prompted, so null is returned and the menu is not sent
                // again.
                message=null;
            }
        } else {

            if (null != userMap.get(WeChatConstantEnum.PROMPTING.getValue())) {
                //判定缓存是否超时,超时清除缓存

                if (cacheManager.isTimeOut(weChatUserId)) {
                    // When the cache has timed out, the user's whole entry is cleared before
                    // PROMPTING is set again, so stale data such as an old step is dropped. Both
                    // branches end with PROMPTING set to true.
                    cacheManager.clearByKey(weChatUserId);
                    super.setUserCache(weChatUserId, WeChatConstantEnum.PROMPTING.getValue(), true);
                } else {
                    super.setUserCache(weChatUserId, WeChatConstantEnum.PROMPTING.getValue(), true);
                }
            } else {
                super.setUserCache(weChatUserId, WeChatConstantEnum.PROMPTING.getValue(), true);
            }
            // The step is reset to 0 on every non-empty input, which puts the user back at the
            // start of the menu flow.
            super.setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 0);
        }
        return message;
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }

    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
        return null;
    }
}
