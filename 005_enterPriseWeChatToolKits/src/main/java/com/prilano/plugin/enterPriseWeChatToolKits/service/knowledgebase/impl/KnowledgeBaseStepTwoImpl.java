/*
 * Second step: sends the user's text to knowledgeBaseSearch and branches on the JSON reply. A
 * status-200 reply whose values.results is an array becomes a numbered list of up to five titles
 * with snippets, and the full array is cached for step three. A status-200 reply without such an
 * array builds a request-creation link from cached request-type data and sends it as a template
 * message. A non-200 reply shows values.msg. Any exception is printed and the text built so far is
 * returned.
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description: jira知识库 实现类
 */
public class KnowledgeBaseStepTwoImpl extends WeChatUserDataServiceImpl implements KnowledgeBaseService {

    /**
     * @Description: 服务方法-
     * @param homePage 1-首页 2-知识库 3-我的 4-快速创建
     * @param step 服务类型得细分步骤 默认第一步
     * @param user 当前jira用户，包括微信id
     */
    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user,String content, InterfaceDataService interfaceDataService,String localPath){
        StringBuilder result = new StringBuilder();
        // A fresh builder and the user's cache map are handed in; the helper may replace the
        // builder, so its return value is what gets appended.
        result.append(getStringStepKnow1(localPath,content,user,getUserCache(user.getWeChatUserId()),new StringBuilder(),interfaceDataService));
        return result;
    }



    private StringBuilder getStringStepKnow1(String localPath,String content, WeChatAndJiraUserBean user,Map<String, Object> userMap,StringBuilder message, InterfaceDataService interfaceDataService){
        String weChatUserId = user.getWeChatUserId();
        try {
            String jsonstr = interfaceDataService.knowledgeBaseSearch(content);
            JSONObject object = JSONObject.parseObject(jsonstr);
            // The check uses equals, so the status must match the enum value in both type and
            // content, and the status key must be present.
            if(object != null && object.get(WeChatConstantEnum.STATUS.getValue()).equals(WeChatConstantEnum.STATUS_200.getValue())){
                message = new StringBuilder("");
                JSONObject object1 = (JSONObject) object.get(WeChatConstantEnum.VALUES.getValue());
                // This type check picks the branch: an array means search results, anything else
                // means the request-creation path.
                if(object1.get(WeChatConstantEnum.RESULTS.getValue()) instanceof JSONArray){

                    JSONArray list =(JSONArray) object1.get("results");
                    if(list.size() == 0){
                        message.append("查询失败，没有查询到对应内容，请检查输入内容！");
                    }else{
                        JSONArray list1 = new JSONArray();
                        if(list.size() > 0) {
                            // The full list is cached, not the trimmed one. Displayed numbers 1 to
                            // 5 follow the list's first five entries, so step three can index the
                            // full array. For example, 8 results cache 8 entries and show 5.
                            setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 2);
                            setUserCache(weChatUserId, WeChatConstantEnum.KNOWLEDGE_BASE.getValue(), list);
                            message.append("为您找到以下结果，请输入对应序号选择指定内容！").append("\n\n");
                            StringBuilder finalMessage = message;
                            AtomicInteger atomicInteger = new AtomicInteger(0);
                            // A lambda can't change a local counter, so AtomicInteger counts
                            // copied entries; only the first five are added. The truncation note
                            // is appended after the header and before the items.
                            if(list.size()>5){
                                JSONArray finalList = list1;
                                AtomicInteger atomicInteger1 = new AtomicInteger(0);
                                list.forEach(l->{
                                    if(atomicInteger1.get()<5){
                                        finalList.add(l);
                                    }
                                    atomicInteger1.getAndIncrement();
                                });
                                message.append("当前只显示查询出的前五条数据，如无您需要的数据，请输入更精确的内容查询！");
                            }else{
                                list1 = list;
                            }
                            list=list1;
                            // list now holds either the first five entries or the original list
                            // when it had five or fewer.
                            list.forEach(l->{
                                if(l instanceof JSONObject){
                                    String source = ((JSONObject) l).get("bodyTextHighlights").toString();
                                    // The snippet is at most 40 characters. With a match, it takes
                                    // 40 characters from the match start; if fewer than 40 remain,
                                    // it takes up to 40 before the match. Length 100 with the
                                    // match at 70 gives characters 30 to 70; the match at 10 gives
                                    // 10 to 50. Length 30 with the match at 0 gives an empty
                                    // snippet. Without a match, it takes the first 40 characters
                                    // or the whole text.
                                    int t = Math.min(source.length(), 40);
                                    if(source.contains(content)){
                                        int t1 = source.indexOf(content)+40;
                                        if(source.length() >= t1){
                                            source = source.substring(source.indexOf(content),t1);
                                        }else{
                                            source = source.substring(Math.max(0, source.indexOf(content)-40),source.indexOf(content));

                                        }
                                    }else{
                                        source = source.substring(0,t);
                                    }

                                    // The counter advances only for JSONObject entries, so the
                                    // shown numbers stay consecutive.
                                    finalMessage.append((atomicInteger.get()+1)+".").append(((JSONObject) l).get("title")).append("\n\n  ");
                                    finalMessage.append(source).append("\n\n");
                                    atomicInteger.getAndIncrement();
                                }
                            });
                        }
                    }
                }else{

                    Map<String,String> map = new HashMap<>();
                    map.put(WeChatConstantEnum.USER_NAME.getValue(),user.getJiraUserName());
                    // This branch needs REQUEST_TYPE_LIST and L_CONTENT already in the user cache,
                    // and serviceDeskId and projectId at the top level of the reply. Any missing
                    // value throws, and the outer catch returns the empty builder.
                    JSONObject requestTypeList = (JSONObject) userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue());
                    map.put(WeChatConstantEnum.TITLE_NAME.getValue(), userMap.get(WeChatConstantEnum.L_CONTENT.getValue()).toString());
                    map.put(WeChatConstantEnum.PORTAL_ID.getValue(), object.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString());
                    map.put(WeChatConstantEnum.REQUEST_TYPE_ID.getValue(), requestTypeList.get(WeChatConstantEnum.ID.getValue()).toString());
                    map.put(WeChatConstantEnum.ISSUE_TYPE_ID.getValue(),requestTypeList.get(WeChatConstantEnum.ISSUE_TYPE_ID.getValue()).toString());
                    map.put(WeChatConstantEnum.PROJECT_ID.getValue(),object.get(WeChatConstantEnum.PROJECT_ID.getValue()).toString());
                    map.put(WeChatConstantEnum.QUICK_TYPE.getValue(),"2");
                    // This uses the same link format as step three, with quickType "2" and the
                    // user id encoded.
                    String link =String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&quickType=%s",localPath,CryptoUtil.encodeSrc(user.getWeChatUserId()), URLEncoder.encode(JSONObject.toJSONString(map),"utf-8"));
                    //生成模板消息
                    WechatMessageUtil.sendMsg(user, "请求创建成功点击进入！","创建成功", link);
                    message.append(returnHome(user));

                }
            }else if(object==null){
                // Reached when parsing yields no object; fastjson returns null for null or empty
                // text.
                message.append("查询失败，请检查输入！");
            }else{
                JSONObject object1 = (JSONObject) object.get(WeChatConstantEnum.VALUES.getValue());
                // A non-200 reply shows values.msg after two newlines; a missing values object
                // throws into the outer catch.
                message.append("\n\n").append(object1.get(WeChatConstantEnum.MSG.getValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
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
