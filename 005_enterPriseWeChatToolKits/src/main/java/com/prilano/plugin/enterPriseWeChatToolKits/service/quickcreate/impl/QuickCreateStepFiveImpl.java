/*
 * Handles the quick-create reply after a request type is picked. It reads the user's cached
 * session map, resolves the chosen request type, and then either asks for the request's required
 * fields or sends a card link to finish in the web page. showMessage drives the flow: it calls
 * getStep2 to echo or resolve the selection, then getStep3 to build the request view, and
 * getRequestField extracts the required fields from that view. All state lives in the per-user
 * cache keyed by WeChat user id, and the STEP value written there (5 after fields are asked for, 2
 * when a card is sent) selects the next handler.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class QuickCreateStepFiveImpl extends WeChatUserDataServiceImpl implements QuickCreateService {

    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {
        Map<String, Object> userMap = getUserCache(user.getWeChatUserId());
        StringBuilder message = null;
        String weChatUserId = user.getWeChatUserId();
        //增加标志判断
        boolean isYc = false;
        // With an empty cache nothing is built, so the method sets STEP to 5 and returns null.
        if (userMap.size() > 0) {
            // message holds getStep2's echo text, and the field prompt is appended to it later.
            message = getStep2((JSONArray)userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()),user, content,userMap,interfaceDataService);
            JSONArray jsonArray = new JSONArray();
            // The chosen type cached by getStep2 (REQUEST_TYPE_LIST) takes priority over the full
            // REQUEST_TYPE list.
            if (userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()) == null) {
                if (userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()) != null) {
                    jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()));
                }
            } else {
                jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()));
            }
            // A single wrapped array is unwrapped. For example, [[a, b]] becomes [a, b], so sizes
            // and indexes refer to the real entries.
            if(jsonArray.size() == 1 && (jsonArray.get(0) instanceof JSONArray)){
                jsonArray = (JSONArray)jsonArray.get(0);
            }
            //判断是否从facode进入
            if(jsonArray.size() <= 0){
                //说明是从Facode进入进行获取Request_type_bean
                jsonArray = (JSONArray)((JSONObject)userMap.get(WeChatConstantEnum.GROUP.getValue())).get(WeChatConstantEnum.REQUEST_TYPE_BEANS.getValue());
            }
            // This check is skipped entirely on the error branch, which returns without touching
            // STEP.
            if (super.validSize(jsonArray.size(), content)) {
                // The resolved list is cached back as REQUEST_TYPE so later steps index the same
                // entries.
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.REQUEST_TYPE.getValue(), jsonArray);
                StringBuilder message1;
                // With only one entry the reply is not used as an index. The fixed "0" is passed
                // instead, so getStep3 resolves that single entry.
                if (jsonArray.size() > 1) {
                    message1 = getStep3(jsonArray,user, content,userMap,interfaceDataService);
                } else {
                    message1 = getStep3(jsonArray,user, "0",userMap,interfaceDataService);
                }
                //获取必填字段
                List<Map<String, Object>> mapList = getRequestField(message1);
                // Each required field name is prefixed with a blank line, so two fields named
                // Summary and Description render as "\n\nSummary\n\nDescription".
                List<String> strings = mapList.stream().map(m -> "\n\n"+m.get(WeChatConstantEnum.FIELD_NAME.getValue()).toString()).collect(Collectors.toList());
                Map<String, String> map = new HashMap<>();
                if (mapList.size() > 0) {
                    message1 = new StringBuilder("");
                    if (mapList.size() > 1) {
                        // For two fields, the prompt reads "请输入以下2条必填字段,多个字段间以'#'隔开" followed by
                        // the two names. The user must answer with both values in one message,
                        // separated by '#'.
                        message1.append("请输入以下" + mapList.size() + "条必填字段,多个字段间以'#'隔开");
                    } else {
                        message1.append("请输入下面必填字段");
                        // In the single-field case the echo from getStep2 is cleared, so only the
                        // prompt is sent.
                        message = new StringBuilder("");
                    }
                    StringBuilder finalMessage = new StringBuilder();
                    strings.forEach(finalMessage::append);
                    message1.append(finalMessage);
                    // The field list is cached so the next step can pair the user's input with
                    // each field.
                    setUserCache(weChatUserId, WeChatConstantEnum.FIELD_VALUES.getValue(), mapList);
                } else {
                    message1 = new StringBuilder("");
                    //处理不需要表单输入
                    setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 2);
                    map.put(WeChatConstantEnum.USER_NAME.getValue(), user.getJiraUserName());
                    JSONObject object;
                    //可能为空值
                    if(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) instanceof ArrayList){
                    object = (JSONObject)((ArrayList)userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue())).get(0);
                 }else {
                        object = (JSONObject)userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue());
                    }
                    JSONObject requestTypeList = (JSONObject) userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue());
                    // When getStep2 cached no single choice, the first entry of REQUEST_TYPE is
                    // used.
                    if (requestTypeList == null) {
                        requestTypeList = (JSONObject)((JSONArray)userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue())).get(0);
                    }
                   String titleName = "";
                    // The title comes from L_CONTENT when it is cached, and otherwise from the
                    // cached group's name.
                    if(userMap.containsKey(WeChatConstantEnum.L_CONTENT.getValue())){
                        titleName = userMap.get(WeChatConstantEnum.L_CONTENT.getValue()).toString();
                    }else {
                        titleName = ((JSONObject)userMap.get(WeChatConstantEnum.GROUP.getValue())).get("name").toString();
                    }
                    map.put(WeChatConstantEnum.TITLE_NAME.getValue(), titleName);
                    map.put(WeChatConstantEnum.PORTAL_ID.getValue(), object.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString());
                    map.put(WeChatConstantEnum.REQUEST_TYPE_ID.getValue(), requestTypeList.get(WeChatConstantEnum.ID.getValue()).toString());
                    map.put(WeChatConstantEnum.ISSUE_TYPE_ID.getValue(), requestTypeList.get(WeChatConstantEnum.ISSUE_TYPE_ID.getValue()).toString());
                    map.put(WeChatConstantEnum.PROJECT_ID.getValue(), object.get(WeChatConstantEnum.PROJECT_ID.getValue()).toString());
                    // The map collects every id the web page needs to open the create form
                    // directly. This includes portal, request type, issue type and project, plus
                    // the user name and title.
                    map.put(WeChatConstantEnum.QUICK_TYPE.getValue(), "1");
                    message1 = new StringBuilder("该请求必填字段包含非文本控件，请进入卡片链接内操作！").append("\n\n").append("暂时快捷创建只支持非空字段为文本的类型");
                    isYc = true;
                    message.append(returnHome(user));
                }
                message.append(message1);
                //直接进入请求创建界面
                //发送卡片消息
                if(isYc){
                    String link = null;
                    try {
                        // The link carries the user id in encoded form and the map as URL-encoded
                        // JSON in quickType. UTF-8 must be supported on every Java platform, so
                        // the catch below is not expected to run.
                        link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&quickType=%s", localPath,CryptoUtil.encodeSrc(weChatUserId),
                                URLEncoder.encode(JSONObject.toJSONString(map), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The card carries the notice text, the title "请求创建" and the link. The chat
                    // reply itself is only the home menu.
                    WechatMessageUtil.sendMsg(user, message1.toString(), "请求创建", link);
                    return returnHome(user);
                }
            } else {
                // An invalid number returns at once, before STEP is set to 5, so the same question
                // stays active.
                message = new StringBuilder("输入错误，请重新输入对应序号");
                return message;
            }
        }
        setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 5);
        return message;
    }

    public StringBuilder getStep2(JSONArray jsonArray,WeChatAndJiraUserBean user, String content,Map<String,Object> userMap,InterfaceDataService interfaceDataService){
        StringBuilder stringBuilder = new StringBuilder();
        // 根据id 查询对应的
        List<Map<String, Object>> projects;
        // Projects come from TARGET_PROJECT when it is cached, and otherwise from PROJECT. Both
        // are parsed from their string form by WebUtils.getJsonObjectByKey.
        if(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) == null ){
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.PROJECT.getValue()).toString());
        }else {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()).toString());
        }

        if (jsonArray != null) {
            // With a single request type, getRequestType's result is returned directly when it is
            // non-null. Otherwise, or when jsonArray is null, an empty builder is returned.
            if (jsonArray.size() == 1) {
                StringBuilder message = getRequestType(jsonArray, stringBuilder,user, projects,0,interfaceDataService);
                if (message != null) {
                    return message;
                }
            } else {
                if (super.validSize(jsonArray.size(), content)) {
                    int numSize = getNumSize(content);
                    stringBuilder = new StringBuilder("您输入的是" + content).append("\n\n" + "您选择的是：" + ((JSONObject) jsonArray.get(numSize)).get(WeChatConstantEnum.NAME.getValue()));
                    List<Map<String, Object>> ps = projects.stream().filter(project -> project.get(WeChatConstantEnum.ID.getValue()).equals(((JSONObject) jsonArray.get(numSize)).get(WeChatConstantEnum.PORTAL_ID.getValue()))).collect(Collectors.toList());
                    // The chosen element is cached as REQUEST_TYPE_LIST, which showMessage then
                    // prefers over the full list.
                    setUserCache(user.getWeChatUserId(), WeChatConstantEnum.REQUEST_TYPE_LIST.getValue(), jsonArray.get(numSize));
                }
            }
        }
        return stringBuilder;
    }

    /**
     *  生成请求界面
     * @param jsonArray
     * @param user
     * @param content
     * @param userMap
     * @param interfaceDataService
     * @return
     */
    public StringBuilder getStep3(JSONArray jsonArray,WeChatAndJiraUserBean user, String content,Map<String,Object> userMap,InterfaceDataService interfaceDataService){
        // 根据id 查询对应的
        List<Map<String, Object>> projects ;
        // The reply selects an index. If that element is itself an array, the method descends into
        // it, and the same index is then used again by getRequestType.
        int numSize = getNumSize(content);
        if (jsonArray.get(numSize) instanceof JSONArray) {
            jsonArray = (JSONArray) jsonArray.get(numSize);
        }
        if(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) == null ){
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.PROJECT.getValue()).toString());
        }else {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()).toString());
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = getRequestType(jsonArray, stringBuilder,user, projects,numSize,interfaceDataService);
        return stringBuilder;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user,String localPath ,String content,InterfaceDataService interfaceDataService) {
        // Returns a fixed text and ignores every argument, so this class's work is done in
        // showMessage.
        return new StringBuilder("第二部");
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        return super.returnHome(user);
    }
}
