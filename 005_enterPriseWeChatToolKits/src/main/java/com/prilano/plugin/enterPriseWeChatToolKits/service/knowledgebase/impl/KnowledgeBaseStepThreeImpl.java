/*
 * Handles the user's numbered choice from the search results that step two cached under
 * KNOWLEDGE_BASE. It validates the number, takes that entry, builds a detail-page link carrying
 * the entry's fields, sends it as a WeChat template message and then appends the home menu. An
 * invalid number returns an error prompt and changes nothing.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.KnowledgeBaseService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: jira知识库 查询结果详细内容实现类
 */
public class KnowledgeBaseStepThreeImpl extends WeChatUserDataServiceImpl implements KnowledgeBaseService {

    /**
     * @Description: 服务方法-
     * @param homePage 1-首页 2-知识库 3-我的 4-快速创建
     * @param step 服务类型得细分步骤 默认第一步
     * @param user 当前jira用户，包括微信id
     */
    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user,String content, InterfaceDataService interfaceDataService,String localPath){
        StringBuilder result = new StringBuilder();
        try {
            // UTF-8 is always supported, so the catch is effectively unreachable; if it did fire,
            // an empty builder would be returned.
            result = getStringStepKnow2(localPath, content, user, interfaceDataService);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * @Description: 第二步，具体事项
     */
    private StringBuilder getStringStepKnow2(String localPath, String content, WeChatAndJiraUserBean user, InterfaceDataService interfaceDataService) throws UnsupportedEncodingException {
        StringBuilder message = new StringBuilder();
        Map<String, Object> userMap = getUserCache(user.getWeChatUserId());
        // This reads the list cached by step two. If that entry is absent, the resulting
        // NullPointerException is not caught here and reaches the caller.
        JSONArray jsonArray = (JSONArray)userMap.get(WeChatConstantEnum.KNOWLEDGE_BASE.getValue());
        if(super.validSize(jsonArray.size(),content)){//验证序号
            // The index comes from the inherited getNumSize and is used directly on the cached
            // array, which holds all results, not only the five shown.
            int numSize = getNumSize(content);
            JSONObject jsonObject = (JSONObject)jsonArray.get(numSize);
            String title = jsonObject.get(WeChatConstantEnum.TITLE.getValue()).toString();
            Map<String,Object> map = new HashMap<>();
            map.put(WeChatConstantEnum.APP_LINK_URL.getValue(),jsonObject.get(WeChatConstantEnum.APP_LINK_URL.getValue()));
            map.put(WeChatConstantEnum.ID.getValue(),jsonObject.get(WeChatConstantEnum.ID.getValue()));
            map.put(WeChatConstantEnum.TITLE.getValue(),title);
            map.put(WeChatConstantEnum.DETAIL_NAME.getValue(),title);
            // Title is stored under both TITLE and DETAIL_NAME; quickType is fixed at "2".
            map.put(WeChatConstantEnum.QUICK_TYPE.getValue(),"2");

            // The user id goes through CryptoUtil.encodeSrc, and the map is serialized to JSON and
            // URL-encoded into the quickType parameter; {"quickType":"2"} becomes
            // %7B%22quickType%22%3A%222%22%7D.
            String link =String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&quickType=%s",localPath,CryptoUtil.encodeSrc(user.getWeChatUserId()), URLEncoder.encode(JSONObject.toJSONString(map), StandardCharsets.UTF_8.toString()));
            //生成模板消息
            WechatMessageUtil.sendMsg(user, title,"查看详情", link);
            message.append(returnHome(user));
        }else{
            message.append("输入错误,请您输入对应序号！");
        }
        return message;
    }


    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // Returns fixed text without touching the cache.
        return new StringBuilder("第二部");

    }


    /**
     * @Description: 返回首页
     * @param user 当前jira用户，包括微信id
     */
    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user){
        // Delegates unchanged to the inherited home-menu text.
        return super.returnHome(user);
    }
}
