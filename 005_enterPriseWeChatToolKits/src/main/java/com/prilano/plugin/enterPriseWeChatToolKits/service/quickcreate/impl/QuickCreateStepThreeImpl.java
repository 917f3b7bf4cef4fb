/*
 * Handles the quick-create step that turns the user's numbered choice into either a list of
 * request groups or a request to create, using the session map cached by earlier steps. When a
 * portal was picked, it validates the number, caches that portal as the target project, fetches
 * and lists its groups, and moves to step 3. Otherwise getStep2 and getStep3 resolve the chosen
 * request type, and the base class extracts its required fields. If there are required fields, the
 * user is asked for them. If there are none, the creation parameters are packed into a link and
 * sent as a WeChat card, and the cache is cleared.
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
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class QuickCreateStepThreeImpl extends WeChatUserDataServiceImpl implements QuickCreateService {
    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
        // An encoding failure while building the link is printed, and the method then returns null
        // instead of a reply.
        StringBuilder result = null;
        try {
            result = getAllStep2(localPath, content, user, interfaceDataService);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        return new StringBuilder("第二部");
    }

    private StringBuilder getAllStep2(String localPath, String content, WeChatAndJiraUserBean user, InterfaceDataService interfaceDataService) throws UnsupportedEncodingException {
        String weChatUserId = user.getWeChatUserId();
        Map<String, Object> userMap = getUserCache(weChatUserId);
        // The flag counts only if the key is present and its text parses as true, which
        // Boolean.parseBoolean checks without regard to case.
        boolean isPortal = userMap.get("isPortal") != null  && Boolean.parseBoolean(userMap.get("isPortal").toString());
        StringBuilder message = new StringBuilder();
        if(isPortal){
            message = new StringBuilder("选择了门户");
            List<JSONObject> jsonObjects = WebUtils.castList(userMap.get(WeChatConstantEnum.PORTALS.getValue()),JSONObject.class);
            // The input is used as a list index only after validSize accepts it against the number
            // of portals.
            if(super.validSize(jsonObjects.size(), content)){
                int numSize = getNumSize(content);
                message.append(jsonObjects.get(numSize).get(WeChatConstantEnum.NAME.getValue()).toString());
                // The chosen portal is cached as TARGET_PROJECT. getStep2, getStep3 and the
                // creation branch below all read it.
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.TARGET_PROJECT.getValue(), jsonObjects.get(numSize));
                JSONObject jsonObject = jsonObjects.get(numSize);
                String serviceDeskId = jsonObject.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString();
                JSONArray jsonArray = JSONArray.parseArray(interfaceDataService.groupsAndRequest(user.getJiraUserName(), serviceDeskId));
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.GROUP_AND_TYPE.getValue(), jsonArray);
                message.append("\n\n").append("请选择对应的请求组:");
                StringBuilder finalMessage = message;
                // The AtomicInteger lets the lambda number the groups from 1, and the cached group
                // array keeps the same order.
                AtomicInteger atomicInteger = new AtomicInteger(0);
                jsonArray.forEach(ja->{
                    finalMessage.append("\n\n").append(atomicInteger.get() + 1).append(". ").append(((JSONObject) ja).get(WeChatConstantEnum.NAME.getValue()));
                    atomicInteger.getAndIncrement();
                });
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.STEP.getValue(), 3);
            }else {
                message = new StringBuilder("输入错误，请重新输入对应序号");
            }
            return message;
        }
        boolean isYc = false;
        // getStep2 runs before the input is validated. Its reply is replaced below whenever
        // validation passes, and it may cache the chosen type under REQUEST_TYPE_LIST.
        StringBuilder message1 = getStep2((JSONArray) userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()), user, content, userMap, interfaceDataService);
        JSONArray jsonArray = new JSONArray();
        // The chosen type list is preferred; the whole recommended list is the fallback.
        if(userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()) == null){
            jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()));
        } else {
            jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()));
        }
        // Unwrapping means a cached array of five types is validated as five entries, while a
        // single cached type object stays as one entry.
        if(jsonArray.size() == 1 && jsonArray.get(0) instanceof JSONArray){
            jsonArray = (JSONArray)jsonArray.get(0);
        }
        if(super.validSize(jsonArray.size(), content)){
            setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 3);
            // With exactly one entry, the user's input is ignored and "0" is passed as the
            // selection.
            message1 = jsonArray.size() > 1 ? getStep3(jsonArray, user, content, userMap, interfaceDataService) : getStep3(jsonArray, user, "0", userMap, interfaceDataService);
            // getRequestField derives the required fields from getStep3's reply, and each field
            // map supplies a FIELD_NAME for the prompt.
            List<Map<String, Object>> mapList = getRequestField(message1);
            List<String> strings = mapList.stream().map(m-> "\n\n" + m.get(WeChatConstantEnum.FIELD_NAME.getValue()).toString()).collect(Collectors.toList());
            Map<String, String> map = new HashMap<>();
            // Required fields exist, so they are listed one per paragraph. With two or more, the
            // user is told to separate values with '#'. The list is cached as FIELD_VALUES, and
            // the step stays at 3 as set above.
            if(mapList.size() > 0){
                message1 = new StringBuilder("");
                if(mapList.size() > 1){
                    message1.append("请输入以下").append(mapList.size()).append("条必填字段,多个字段间以'#'隔开");
                }else {
                    message1.append("请输入下面必填字段");
                }
                StringBuilder finalMessage = new StringBuilder();
                strings.forEach(s->{
                    finalMessage.append(s);
                });
                message1.append(finalMessage);
                setUserCache(weChatUserId, WeChatConstantEnum.FIELD_VALUES.getValue(), mapList);
            }else {
                setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 2);
                //创建请求
                map.put(WeChatConstantEnum.USER_NAME.getValue(), user.getJiraUserName());
                JSONObject object;
                // TARGET_PROJECT may be cached as a list, in which case its first element is used,
                // or as a single object.
                if(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) instanceof ArrayList){
                    object = (JSONObject) WebUtils.castList(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()), JSONObject.class).get(0);
                }else {
                    object = (JSONObject) userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue());
                }
                JSONObject requestTypeList = (JSONObject) userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue());
                // All request parameters are copied out of userMap here, before clearUserCache
                // runs further down.
                map.put(WeChatConstantEnum.TITLE_NAME.getValue(), userMap.get(WeChatConstantEnum.L_CONTENT.getValue()).toString());
                map.put(WeChatConstantEnum.PORTAL_ID.getValue(), object.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString());
                map.put(WeChatConstantEnum.REQUEST_TYPE_ID.getValue(), requestTypeList.get(WeChatConstantEnum.ID.getValue()).toString());
                map.put(WeChatConstantEnum.ISSUE_TYPE_ID.getValue(), requestTypeList.get(WeChatConstantEnum.ISSUE_TYPE_ID.getValue()).toString());
                map.put(WeChatConstantEnum.PROJECT_ID.getValue(), object.get(WeChatConstantEnum.PROJECT_ID.getValue()).toString());
                map.put(WeChatConstantEnum.QUICK_TYPE.getValue(), "1");
                message1 = new StringBuilder("该请求必填字段包含非文本控件，请进入卡片链接内操作！").append("\n\n").append("暂时快捷创建只支持非空字段为文本的类型");
                isYc = true;
                clearUserCache(weChatUserId);
                // The reply becomes the home menu, and the card notice is appended to it below.
                message = new StringBuilder("您需要什么帮助,请输入你要操作的序号？");
                message.append("\n\n").append(ConstantsUtils.homeTitle);
            }
            // In the required-field branch, message is still the empty builder created above, so
            // the reply is only the field prompt.
            message.append(message1);
            if(isYc){
                // The link carries the user id through CryptoUtil.encodeSrc and the parameter map
                // as URL-encoded UTF-8 JSON. The encoding call declares
                // UnsupportedEncodingException, which propagates up to showMessage.
                String link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&quickType=%s", localPath, CryptoUtil.encodeSrc(weChatUserId), URLEncoder.encode(JSONObject.toJSONString(map), "utf-8"));
                WechatMessageUtil.sendMsg(user, message1.toString(), "请求创建", link);
                return message;
            }
            return message;
        }else {
            message = new StringBuilder("输入错误，请重新输入对应序号");
        }
        return message;
    }

    /**
     * Projects come from the cached TARGET_PROJECT when present and otherwise from PROJECT, which
     * step one's getRecommend caches. One of the two must be present, because its string form is
     * parsed.
     */
    public StringBuilder getStep2(JSONArray jsonArray, WeChatAndJiraUserBean user, String content, Map<String, Object> userMap, InterfaceDataService interfaceDataService){
        StringBuilder stringBuilder = new StringBuilder();
        String weChatUserId = user.getWeChatUserId();
        List<Map<String, Object>> projects ;
        if (userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) == null) {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.PROJECT.getValue()).toString());
        }else {
            projects =  WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()).toString());
        }
        // A null array yields an empty reply.
        if(jsonArray!=null){
            // A single type is resolved directly at index 0, without checking the input.
            if(jsonArray.size() == 1){
              return  getRequestType(jsonArray, stringBuilder, user, projects, 0, interfaceDataService);
            }
            // For a valid number, the reply echoes the input and the chosen type's name, and that
            // type is cached as REQUEST_TYPE_LIST. Invalid input leaves the reply empty.
            if(super.validSize(jsonArray.size(), content)){
                int numSize = getNumSize(content);
                stringBuilder = new StringBuilder("您输入的是" +content).append("\n\n")
                        .append("您选择的是：")
                        .append(((JSONObject) jsonArray.get(numSize)).get(WeChatConstantEnum.NAME.getValue()));
                List<Map<String, Object>> ps = projects.stream().filter(project -> project.get(WeChatConstantEnum.ID.getValue()).equals(((JSONObject) jsonArray.get(numSize)).get(WeChatConstantEnum.PORTAL_ID.getValue()))).collect(Collectors.toList());
                setUserCache(weChatUserId, WeChatConstantEnum.REQUEST_TYPE_LIST.getValue(), jsonArray.get(numSize));
            }
        }
        return stringBuilder;
    }

    /**
     * The input is turned into one index, numSize. If the entry at that index is itself an array,
     * the method switches to that inner array. The same index is then used for getRequestType and
     * to pick the type handed to WeChatUserFactory.putRequestType. For example, if entry 2 is a
     * plain object, the outer array is kept and entry 2 is both resolved and recorded.
     */
    public StringBuilder getStep3(JSONArray jsonArray, WeChatAndJiraUserBean user, String content, Map<String, Object> userMap, InterfaceDataService interfaceDataService){
        int numSize = getNumSize(content);
        if(jsonArray.get(numSize)instanceof JSONArray){
            jsonArray = (JSONArray)jsonArray.get(numSize);
        }
        List<Map<String, Object>> projects ;
        // Projects are read the same way as in getStep2, with the same need for PROJECT when no
        // target project is cached.
        if (userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) == null) {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.PROJECT.getValue()).toString());
        }else {
            projects =  WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()).toString());
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = getRequestType(jsonArray, stringBuilder, user, projects, numSize, interfaceDataService);
        WeChatUserFactory.putRequestType((JSONObject) jsonArray.get(numSize));
        return stringBuilder;
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }
}
