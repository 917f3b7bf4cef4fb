/*
 * Handles the quick-create reply that picks a request group, or creates a request directly when
 * the session is not a portal session. showMessage checks the cached IS_PORTAL flag. When it is
 * true, the numbered reply selects an entry of the cached GROUP_AND_TYPE array, and the group and
 * its request types are cached for QuickCreateStepFiveImpl. The types are then listed with numbers
 * and STEP is set to 4. When the flag is false, the work passes to the parent class's
 * createRequest.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class QuickCreateStepFourImpl extends WeChatUserDataServiceImpl implements QuickCreateService {

    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content,InterfaceDataService interfaceDataService,String localPath) {

        StringBuilder result = null;
        Map<String, Object> userMap = getUserCache(user.getWeChatUserId());
        // Boolean.parseBoolean yields true only for the text "true", ignoring case, so any other
        // cached value takes the createRequest branch.
        if (userMap.get(WeChatConstantEnum.IS_PORTAL.getValue()) != null
                && Boolean.parseBoolean(userMap.get(WeChatConstantEnum.IS_PORTAL.getValue()).toString())) {
            result = new StringBuilder("请选择对应请求：");
            JSONArray jsonArray = (JSONArray) userMap.get(WeChatConstantEnum.GROUP_AND_TYPE.getValue());
            if (super.validSize(jsonArray.size(),content)) {
                int numSize = getNumSize(content);
                AtomicInteger atomicInteger = new AtomicInteger(0);
                 JSONObject  jsonObject =  (JSONObject)jsonArray.get(numSize);
                 //保存组信息
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.GROUP.getValue(), jsonObject);
                 JSONArray j1 = (JSONArray) jsonObject.get(WeChatConstantEnum.REQUEST_TYPE_BEANS.getValue());
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.REQUEST_TYPE.getValue(), j1);
                // result is assigned in more than one branch and so is not effectively final. The
                // lambda therefore needs this separate final reference.
                StringBuilder finalResult = result;
                j1.forEach(ja -> {

                  // The counter starts at 0 and shows +1, so three types render as "1. ", "2. "
                  // and "3. " before each name.
                  finalResult.append("\n\n").append(atomicInteger.get() + 1).append(". ").append(((JSONObject) ja).get(WeChatConstantEnum.NAME.getValue()));
                    atomicInteger.getAndIncrement();
                });
                // STEP is advanced only after a valid choice. An invalid reply keeps the prompt
                // and adds the error text instead.
                setUserCache(user.getWeChatUserId(),WeChatConstantEnum.STEP.getValue(),4);
            }else {
                result.append("输入错误,请您输入对应序号！");
            }
        }else {
            result = super.createRequest(localPath,content,user,interfaceDataService);
        }
        return result;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath,String content,InterfaceDataService interfaceDataService) {
        return new StringBuilder("第二部");
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }
}
