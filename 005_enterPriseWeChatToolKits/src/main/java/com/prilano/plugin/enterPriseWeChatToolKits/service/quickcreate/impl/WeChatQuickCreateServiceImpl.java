/*
 * Runs the quick-create steps of a chat conversation. getStepOperate hands each step to a service
 * that QuickCreateFactory picks by step number. getPortals and getStep1 build numbered text menus,
 * and they record per-user state under the WeChat user id through the inherited setUserCache: the
 * list that was shown and the current step. Menu numbers start at 0 and match positions in the
 * stored list. getStep1 searches request types across every portal the mapped Jira user can see,
 * and it stores at most five matches. showMessage returns null.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.QuickCreateFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.JsonFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

public class WeChatQuickCreateServiceImpl extends WeChatUserDataServiceImpl implements WeChatServiceService {

    /**
     * Connection and signing settings, injected by Spring from the named property keys.
     */
    @Value("${Token}")
    private String sToken;
    @Value("${sCorpID}")
    String sCorpID;
    @Value("${EncodingAESKey}")
    String sEncodingAESKey;

    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    @Value("${consumerKey}")
    private String consumerKey;
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    @Value("${pluginBaseUrl}")
    private String pluginBaseUrl;

    private static final Logger logger = Logger.getLogger(WeChatQuickCreateServiceImpl.class);
    @Value("${scheme}")
    private String scheme;

    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
        // This flow builds no message here, so callers receive null.
        return null;
    }

    /**
     * 快速创建-receiveMessageStep-步骤实现
     *
     * @return StringBuilder
     */
    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // Only the step number selects the implementation, and every other argument is passed
        // through unchanged.
        QuickCreateService upService = QuickCreateFactory.getChooseService(step);
        return upService.getStepOperate(homePage, step, user, localPath, content, interfaceDataService);
    }

    /**
     * 获取项目
     *
     * @param portals 项目
     * @param user    当前用户
     * @return StringBuilder
     */
    public StringBuilder getPortals(String portals, WeChatAndJiraUserBean user) {
        StringBuilder stringBuilder = new StringBuilder("以下是为您找到的所有可查看的门户：请输入对应序号进入门户！");
        // Pulls out the portal objects stored under the VALUES key of the JSON text.
        List<JSONObject> projects = WebUtils.getJsonObjectByKey(portals, WeChatConstantEnum.VALUES.getValue());
        // Stores the list in the same order as the menu below, sets the portal flag, and sets the
        // user's step to 2.
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.PORTALS.getValue(), projects);
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.IS_PORTAL.getValue(), true);
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.STEP.getValue(), 2);
        // AtomicInteger is used as a counter because a lambda cannot change a local int. Three
        // portals A, B and C print "0. A", "1. B" and "2. C".
        AtomicInteger atomicInteger = new AtomicInteger(0);
        projects.forEach(portal -> {
            stringBuilder.append("\n\n" + atomicInteger.get() + ". ").append(portal.get(WeChatConstantEnum.NAME.getValue()));
            atomicInteger.getAndIncrement();
        });
        stringBuilder.append(ConstantsUtils.footTitle);
        return stringBuilder;
    }


    /**
     * 步骤一
     *
     * @param query      查询关键字
     * @param message    StringBuilder
     * @param user       当前用户
     * @return StringBuilder
     */
    public StringBuilder getStep1(String query, StringBuilder message, String user, InterfaceDataService interfaceDataService) {
        // The step is set to 2 first. The empty, return and no-match paths later reset it to 1.
        // The missing-user return on the next check leaves it at 2.
        setUserCache(user, WeChatConstantEnum.STEP.getValue(), 2);
        String userName = "";
        JSONArray jsonArray = new JSONArray();
        // userName stays "" when there is no mapping for this WeChat id, and that leads to the
        // error reply.
        WeChatAndJiraUser weChatAndJiraUser = JsonFileUtils.getWeChatAndJiraUserByWeChatUserId(user);
        if (weChatAndJiraUser != null) {
            userName = weChatAndJiraUser.getJiraUserName();
        }
        // Stores the raw query before it is checked, so an empty query or the return character is
        // also recorded.
        setUserCache(user, WeChatConstantEnum.L_CONTENT.getValue(), query);
        if (Objects.equals(userName, "")) {
            return message.append("当前用户信息错误");
        }
        if (!Objects.equals(query, "") && !Objects.equals(query, WeChatConstantEnum.CHARACTER_RETURN.getValue())) {
            message = new StringBuilder("根据您的选择为您找到以下请求：");
            List<String> names = new ArrayList<>();
            String resourceStr = interfaceDataService.queryPortals(userName);
            List<JSONObject> projects = WebUtils.getJsonObjectByKey(resourceStr, "");
            setUserCache(user, WeChatConstantEnum.PROJECT.getValue(), projects);
            // These are effectively-final aliases for the lambdas. finalMessage and finalMessage1
            // are the same builder as message, finalJsonArray is jsonArray, and finalNames is
            // names, so appends inside the loops land in those objects.
            StringBuilder finalMessage = message;
            String finalUserName = userName;
            StringBuilder finalMessage1 = message;
            JSONArray finalJsonArray = jsonArray;
            List<String> finalNames = names;
            projects.forEach(project -> {
                // toString throws NullPointerException if a project lacks a service desk id or a
                // name.
                String serviceDeskId = project.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString();
                String name = project.get(WeChatConstantEnum.NAME.getValue()).toString();
                // Makes one groupsAndRequest call for each portal, using that portal's service
                // desk id.
                String requestInfo = interfaceDataService.groupsAndRequest(finalUserName, serviceDeskId);
                JSONArray requestInfoJO = JSONArray.parseArray(requestInfo);
                requestInfoJO.forEach(requestInfoItem -> {
                    JSONObject jsonObject = JSONObject.parseObject(requestInfoItem.toString());
                    // Only groups whose request-type field holds a JSON array are scanned. Other
                    // values are skipped.
                    if(jsonObject.get(WeChatConstantEnum.REQUEST_TYPE_BEANS.getValue()) != null && jsonObject.get(WeChatConstantEnum.REQUEST_TYPE_BEANS.getValue()) instanceof JSONArray){
                        JSONArray beansJson = (JSONArray) jsonObject.get(WeChatConstantEnum.REQUEST_TYPE_BEANS.getValue());
                        beansJson.forEach(requestType -> {
                            if(requestType instanceof JSONObject){
                                JSONObject jsonObject1 = (JSONObject) requestType;
                                // The match is a case-sensitive substring test. The query "VPN"
                                // matches "VPN access" but not "vpn reset".
                                if(jsonObject1.get(WeChatConstantEnum.NAME.getValue()).toString().contains(query)){
                                    finalJsonArray.add(jsonObject1);
                                    // The label is "portal--type". jsonArray and names grow
                                    // together, so position i in both refers to the same request
                                    // type.
                                    finalNames.add(name + "--" + jsonObject1.get(WeChatConstantEnum.NAME.getValue()).toString());
                                }
                            }
                        });
                    }
                });
            });
            JSONArray firstFive = new JSONArray();
            // With 8 matches, firstFive gets items 0 to 4, names is cut to the same five, a notice
            // is appended, and only firstFive is cached.
            if (jsonArray.size() > 5) {
                AtomicInteger atomicInteger = new AtomicInteger(0);
                jsonArray.forEach(jsonItem -> {
                    if (atomicInteger.get() < 5) {
                        firstFive.add(jsonItem);
                    }
                    atomicInteger.getAndIncrement();
                });
                // subList returns a view of the first five labels, which stays aligned with
                // firstFive.
                names = names.subList(0, 5);
                finalMessage1.append("\n\n").append("当前只显示查询出的前五条数据，如无您需要的数据，请输入更精确的内容查询！");
                setUserCache(user, WeChatConstantEnum.REQUEST_TYPE.getValue(), firstFive);
            } else {
                setUserCache(user, WeChatConstantEnum.REQUEST_TYPE.getValue(), jsonArray);
            }
            // Numbering starts at 0, matching positions in the cached REQUEST_TYPE array.
            AtomicInteger index = new AtomicInteger();
            if (names.size() > 0) {
                names.forEach(name -> {
                    finalMessage.append("\n\n").append(index).append(". ").append(name);
                    index.getAndIncrement();
                });
                finalMessage.append(ConstantsUtils.footTitle);
            } else {
                // message is still the same builder as finalMessage, so the no-result text follows
                // the heading. The step then goes back to 1 so the user can search again.
                message.append("\n\n").append("没有找到改请求，请重新输入！");
                setUserCache(user, WeChatConstantEnum.STEP.getValue(), 1);
            }
        } else if (Objects.equals(query, WeChatConstantEnum.CHARACTER_RETURN.getValue())) {
            message = new StringBuilder("请输入查询关键字");
            setUserCache(user, WeChatConstantEnum.STEP.getValue(), 1);
        } else {
            message = new StringBuilder("关键字不能为空,请重新输入");
            setUserCache(user, WeChatConstantEnum.STEP.getValue(), 1);
        }
        return message;
    }


    /**
     * 返回首页
     *
     * @param user user
     * @return StringBuilder
     */
    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }
}
