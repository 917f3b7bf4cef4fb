/*
 * Builds the first step of a quick-create chat flow. It greets the user, shows a numbered list of
 * request types and stores the choices in the per-user cache. showMessage checks the user and
 * takes the preset list from WeChatUserFactory. It passes that list to getRecommend, which queries
 * each of the user's portals, merges their request types with the presets and caches the final
 * list. showMessage then sets the cached step and home page to 1.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class QuickCreateStepOneImpl extends WeChatUserDataServiceImpl implements QuickCreateService {

    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
        StringBuilder message = new StringBuilder();
        // An empty Jira user name returns an error text before any cache entry is written; a null
        // name does not match this check and continues.
        if (Objects.equals(user.getJiraUserName(), "")) {
            return message.append("当前用户信息错误");
        }
       message= new StringBuilder("以下是为您推荐五种常用的请求：")
               .append("\n\n")
               .append("请输入相应的序号;")
               .append("\n\n")
               .append("如无您需要的请求类型，请输入关键字进行搜索！")
               .append("\n\n")
               .append("您还可以输入\"门户\"查看更多的门户信息");
        List<JSONObject> jsonObjects = WeChatUserFactory.getRequestTypeFive();
        message.append(getRecommend(interfaceDataService, user, jsonObjects));
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.STEP.getValue(), 1);
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.HOME_PAGE.getValue(), 1);
        return message;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        return null;
    }

    public StringBuilder getRecommend(InterfaceDataService interfaceDataService, WeChatAndJiraUserBean user, List<JSONObject> jsonObjects){
        StringBuilder message = new StringBuilder();
        String userName = user.getJiraUserName();
        String weChatUserId = user.getWeChatUserId();
        // The portals are cached under PROJECT and the quick-create flag is set before request
        // types are fetched, so both entries are written even when nothing is found later.
        String resourceStr = interfaceDataService.queryPortals(userName);
        List<JSONObject> projects = WebUtils.getJsonObjectByKey(resourceStr, "");
        setUserCache(weChatUserId, WeChatConstantEnum.PROJECT.getValue(), projects);
        setUserCache(weChatUserId, WeChatConstantEnum.QUICK_CREATE.getValue(), true);
        // finalMessage1 is the same builder as message, so numbered lines appended inside the
        // lambda below reach the returned text.
        StringBuilder finalMessage1 = message;
        JSONArray allRequest = new JSONArray();
        projects.forEach(project -> {
            String serviceDeskId = project.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString();
            String requestName = project.get(WeChatConstantEnum.NAME.getValue()).toString();
            String requestInfo = interfaceDataService.groupsAndRequest(userName, serviceDeskId);
            JSONArray requestinfojo = JSONArray.parseArray(requestInfo);
            if(requestinfojo.size() > 0){
                allRequest.addAll(requestinfojo);
            }
        });
        Supplier<JSONArray> supplier = JSONArray::new;
        JSONArray typeArray = new JSONArray();
        JSONArray finalTypeArray = typeArray;
        // collects every request type of every portal into typeArray
        allRequest.stream().map(jo -> ((JSONObject)jo).get(WeChatConstantEnum.REQUEST_TYPE_BEANS.getValue()))
                .map(type->{
                    JSONArray tempType = (JSONArray) type;
                   // The filter keeps every type. What matters is finalTypeArray::add, which
                   // appends each type to typeArray; the arrays this stream collects are
                   // discarded.
                   return ((JSONArray) tempType.stream().filter(requestType -> {
                       String requestTypeName = ((JSONObject) requestType).get(WeChatConstantEnum.NAME.getValue()).toString();
                       return true;
                   }).collect(Collectors.toCollection(supplier))).stream().map(finalTypeArray::add)
                            .collect(Collectors.toCollection(supplier));
                }).filter(e->e.size() > 0)
                .collect(Collectors.toCollection(supplier));
        int valueSize = 5;
       // With five or more presets, the portal types are dropped and typeArray holds every preset,
       // not just five.
       if(jsonObjects.size() >= 5){
           typeArray = new JSONArray();
           JSONArray finalTypeArray1 = typeArray;
           jsonObjects.forEach(jsonObject -> finalTypeArray1.add(jsonObject));
       }else {
           // Otherwise the portal types fill the remaining slots. With 2 presets and 10 portal
           // types, valueSize becomes 3 and typeArray is cut to its first 3. Those 3 are appended
           // to jsonObjects, so the caller's list itself grows to 5.
           valueSize = valueSize - jsonObjects.size();
           if(typeArray.size() > valueSize){
               typeArray = typeArray.stream().limit(valueSize).collect(Collectors.toCollection(supplier));
           }
           typeArray.forEach(j->{jsonObjects.add((JSONObject)j);});
           // Re-parsing jsonObjects puts the presets first and the portal types after them.
           typeArray = JSONArray.parseObject(jsonObjects.toString(), JSONArray.class);
       }
        // The cached order equals the displayed numbering, so option n maps to index n-1.
        setUserCache(weChatUserId, WeChatConstantEnum.REQUEST_TYPE.getValue(), typeArray);
        AtomicInteger i= new AtomicInteger();
        if(typeArray.size() > 0){
            typeArray.forEach(type -> {
                finalMessage1.append("\n\n").append(i.get() + 1).append(". ").append(((JSONObject)type).get(WeChatConstantEnum.NAME.getValue()).toString());
                i.getAndIncrement();
            });
        } else {
            // With no types found, the user stays at step 1 to search by keyword.
            message.append("\n\n").append("没有找到改请求，请重新输入！");
            setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 1);
        }
        return message;
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        // Delegates unchanged to WeChatUserDataServiceImpl.
        return super.returnHome(user);
    }
}
