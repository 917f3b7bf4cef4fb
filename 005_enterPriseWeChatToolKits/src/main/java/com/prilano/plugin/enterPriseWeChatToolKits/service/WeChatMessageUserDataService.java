package com.prilano.plugin.enterPriseWeChatToolKits.service;

import com.alibaba.fastjson.JSONArray;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

/**
 * Base for the chat flow's per-user cache and reply building. sCorpID comes from the sCorpID
 * property, also for the handlers created with new.
 */
public abstract class WeChatMessageUserDataService {

    @Value("${sCorpID}")
    public String sCorpID = PropertiesFileUtils.getValueByKey("sCorpID");

    /**
     * @Description: 设置用户的缓存
     * @Param: weChatUserId
     * @Param: key
     * @Param: value
     */
    public abstract void setUserCache(String weChatUserId, String key, Object value);

    /**
     * @Description: 清除用户的缓存
     * @Param: weChatUserId
     */
    public abstract void clearUserCache(String weChatUserId);

    /**
     * @Description: 获取用户的缓存
     * @Param: weChatUserId
     */
    public abstract Map<String, Object> getUserCache(String weChatUserId);

    /**
     * @Description: 获取缓存数据信息
     * @Param: folkId
     * @return: java.util.Map<java.lang.String, java.lang.Object>
     */
    public abstract Map<String, Object> getUserCacheData(String folkId);

    /**
     * @return: java.lang.StringBuilder
     * @Description: 提示正在卖力运行
     * 如果用户提示超过, 程序正在运行给予提示.
     * 防止重复点击
     * @Param: weChatUserId
     * @Param: userMeeage
     */
    public abstract StringBuilder isPrompting(String weChatUserId, String userMeeage);

    /**
     * @Description: 创建工单
     * @Param: weChatUserId
     * @Param: userMeeageBox
     * @Param: userMeeage
     * @Param: weChatFileInfoMap
     * @Param: userMeeageMap
     * @Param: interfaceDataService
     * @return: String
     */
    public abstract String createRequest(String weChatUserId, String userMeeageBox,
                                         String userMeeage, Map<String, String> weChatFileInfoMap,
                                         Map<String, String> userMeeageMap, InterfaceDataService interfaceDataService);

    /**
     * @return: java.lang.StringBuilder
     * @Description: 返回到首页面
     * @Param: weChatAndJiraUserBean
     */
    public abstract StringBuilder returnHome(WeChatAndJiraUserBean weChatAndJiraUserBean);

    /**
     * @Description: 底部菜单
     * @Param: weChatAndJiraUserBean
     * @Param: repliqueBuilder
     */
    public abstract void foot(WeChatAndJiraUserBean weChatAndJiraUserBean, StringBuilder repliqueBuilder);

    /**
     * @return: boolean true or false
     * @Description: 验证输入值范围的合法性
     * @Param: size
     * @Param: userMeeage
     */
    public abstract boolean validSize(int size, String userMeeage);

    /**
     * @Description: 快速创建
     * @Param: weChatUserId
     * @Param: userMeeageBox
     * @Param: weChatAndJiraUserBean
     * @Param: interfaceDataService
     * @return: StringBuilder
     */
    public abstract StringBuilder createRequest(String weChatUserId, String userMeeageBox, WeChatAndJiraUserBean weChatAndJiraUserBean, InterfaceDataService interfaceDataService);

    /**
     * @Description: 快速创建第二步
     * @Param: groupsAndRequestArray
     * @return: java.lang.StringBuilder
     */
    public abstract StringBuilder getRequestType(JSONArray groupsAndRequestArray, StringBuilder repliqueBuilder, WeChatAndJiraUserBean weChatAndJiraUserBean, List<Map<String, Object>> requestFields, int servcieNumCount, InterfaceDataService interfaceDataService);

    /**
     * @Description:  快速创建第二步
     * @Param: userMeeageBox
     * @return: java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    public abstract List<Map<String, Object>> getRequestField(StringBuilder userMeeageBox);

    /**
     * @Description: xml转info
     * @Param: xml
     * @Param: start
     * @Param: end
     * @Param: defaultValue
     * @Param: encoding
     * @return: java.lang.String
     */
    public abstract String xmlToInfo(String xml, String start, String end, String defaultValue, String encoding);
}
