/*
 * Proposes pairings between WeChat Work users and Jira users. The handler loads binding records
 * from WeChatAndJiraUserService and waits for WeChatUserFactory's shared department and user
 * caches to be filled. It drops duplicate and bound WeChat users, then fetches all Jira users from
 * a REST endpoint over OAuth. Each remaining WeChat user is compared with each Jira user using the
 * chosen field rules. Matches come back as a JSON list of weChatUser/jiraUser maps, and when a
 * cache stays empty the result is an empty list after up to ten minutes of waiting.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.enums.JiraUserRuleEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatUserRuleEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.JiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 自动匹配：WeChatWork ID 和 JIRA User ID Controller
 *
 */
@Controller
@RequestMapping(value = "/autoMatching")
public class AutoMatchingController {
    private static final Logger logger = Logger.getLogger(AutoMatchingController.class);
    @Value("${sCorpID}")
    private String sCorpID;
    @Value("${secret}")
    private String secret;
    /**
     * The Jira base URL, OAuth consumer credentials and admin token build the client that fetches
     * the full Jira user list.
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;
    @Value("${consumerKey}")
    private String consumerKey;
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;


    /**
     * weChatRule picks the WeChat field (name or email) and jiraRule the Jira field (username,
     * display name or email) to compare. Both are bound from request parameters by enum constant
     * name, so an unknown value fails binding before the method runs.
     */
    @RequestMapping(value = "/getAutoMatchingData",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public ArrayList<HashMap<String,Object>> getWeChatAndJiraUserByJiraUserKey(@RequestParam WeChatUserRuleEnum  weChatRule,
                                                                               @RequestParam JiraUserRuleEnum jiraRule,
                                                                               HttpServletResponse response){
        logger.info(String.format("weChatRule = %s jiraRule = %s ",weChatRule.toString(),jiraRule.toString()));
        //跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        //防止浏览器中出现缓存信息
        response.setHeader("Cache-Control", "no-cache");

        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // ###### 1、获取用户的绑定信息
        List<WeChatAndJiraUserBean> lists = weChatAndJiraUserService.getNotBindUser(null);



        // ###### 2、获取所有的部门信息
        List<WeChatDepartment> depts = WeChatUserFactory.WE_CHAT_DEPT_MAP.get("weChatDept");
        // Polls the shared department cache. The counter is bumped before each one-minute sleep,
        // and on the tenth attempt the check after the re-read returns an empty list even if that
        // read found data, so the request thread can block for ten minutes.
        int deptsNum = 0;
        while (true){
            if (depts==null||depts.size()<=0){
                try {
                    deptsNum++;
                    //  等待1分钟后重新获取
                    Thread.sleep(60 * 1000);
                    depts = WeChatUserFactory.WE_CHAT_DEPT_MAP.get("weChatDept");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (deptsNum==10){
                    return new ArrayList<HashMap<String,Object>>();
                }
            }else {
                break;
            }
        }

        //拿到部门信息之后开始获取用户信息
        List<WeChatUser> weChatUsers = WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser");
        // The user cache is then polled the same way, which can add up to another ten minutes.
        int weChatUserNum  = 0;
        while (true){
            if (weChatUsers==null||weChatUsers.size()<=0) {
                try {
                    weChatUserNum++;
                    //  等待1分钟后重新获取
                    Thread.sleep(60 * 1000);
                    weChatUsers = WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (weChatUserNum==10){
                    return new ArrayList<HashMap<String,Object>>();
                }
            }else {
                break;
            }
        }

        //按WeChatUserId去重
        List<WeChatUser> weChatUserList0 = weChatUsers.stream().collect(Collectors
                .collectingAndThen(Collectors.toCollection(
                        () -> new TreeSet<>(Comparator.comparing(WeChatUser::getWeChatUserId))), ArrayList::new));

        //判断是否绑定
        List<WeChatUser> tempDelete=new ArrayList<WeChatUser>();
        // weChatUserList0 holds one user per WeChatUserId, because the TreeSet keeps the first
        // occurrence and the copy is sorted by id. A WeChat user is then dropped when any binding
        // record with the same WeChatUserId has isBind equal to 2; users without a record stay.
        lists.forEach( weChatAndJiraUser -> {
            weChatUserList0.forEach( weChatUser -> {
                        if ( weChatAndJiraUser.getWeChatUserId().equals(weChatUser.getWeChatUserId()) && weChatAndJiraUser.getIsBind() == 2) {
                            tempDelete.add(weChatUser);
                        }
                     }
                    );
        });

        // tempDelete can hold the same user more than once when several records match; removeAll
        // drops every equal element either way.
        weChatUserList0.removeAll(tempDelete);

        //自动匹配 从jira获取
        ArrayList<JiraUser> jiraUserList0=new ArrayList<JiraUser>();
        AtlassianOAuthClient jiraoAuthClient= new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
        // The endpoint is read as an object whose "values" array holds user records. Missing
        // fields default to empty strings and isCustomer defaults to false.
        String url = jiraBaseUrl+ "/rest/prilano-WeChatWork/latest/jiraUser/getAllJiraUsers";
        try {
            String result=jiraoAuthClient.doGetToJson(url,jiraAdminAccessToken);
            JSONObject jsonObject=new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("values");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                //判断字段是否为空
                JiraUser jiraUser=new JiraUser(jo.optString("userKey", ""),
                                                jo.optString("avatar", ""),
                                                jo.optString("userName", ""),
                                                jo.optString("displayName", ""),
                                                jo.optString("email", ""),
                                                Boolean.parseBoolean(jo.optString("isCustomer", "false")));
                jiraUserList0.add(jiraUser);
            }
        } catch (Exception e) {
            // Any failure in the fetch or parsing is only logged. Users parsed before the failure
            // stay in the list and the rest are lost, so a failed fetch yields fewer or no matches
            // rather than an error response.
            logger.error(" autoMatching --> getWeChatAndJiraUserByJiraUserKey ==> ",e);
        }


        //对企业微信用户和Jira用户进行比对
        Set<HashMap<String, Object>> mapSet = new HashSet<>();
        // The result list starts empty, since mapSet is freshly created.
        ArrayList<HashMap<String, Object>> list = new ArrayList<>(mapSet);

        for(WeChatUser weChatUser : weChatUserList0){
            for (JiraUser jiraUser : jiraUserList0){
                boolean isMatch=false;
                // Jira users with no email are skipped under every rule, even when the rule
                // compares names.
                if (!"".equals(jiraUser.getEmail()) && jiraUser.getEmail()!=null ) {//忽略邮箱为空的情况
                    //根据规则比对微信中的用户对象
                    switch (weChatRule){
                        // The NAME case has no break, so control falls into EMAIL, and a pair
                        // matches when either the WeChat name or the WeChat email equals the
                        // chosen Jira field. Example: NAME with USERNAME matches a Jira user
                        // "zhang" if the WeChat name is "zhang" or the WeChat email is "zhang".
                        case NAME:
                            String weChatUser_Name=weChatUser.getName();
                            switch (jiraRule){
                                case USERNAME:
                                    if(weChatUser_Name.equals(jiraUser.getUserName())){
                                        isMatch=true;
                                    }
                                    break;
                                case DISPLAY_NAME:
                                    if(weChatUser_Name.equals(jiraUser.getDisplayName())){
                                        isMatch=true;
                                    }
                                    break;
                                case EMAIL:
                                    if(weChatUser_Name.equals(jiraUser.getEmail())){
                                        isMatch=true;
                                    }
                            }
                            //按名称比对后继续按邮箱比对
                        case EMAIL:
                            String weChatUser_Email=weChatUser.getEmail();
                            switch (jiraRule){
                                case USERNAME:
                                    if(jiraUser.getUserName().equals(weChatUser_Email)){
                                        isMatch=true;
                                    }
                                    break;
                                case DISPLAY_NAME:
                                    if(jiraUser.getDisplayName().equals(weChatUser_Email)){
                                        isMatch=true;
                                    }
                                    break;
                                case EMAIL:
                                    if(jiraUser.getEmail().equals(weChatUser_Email)){
                                        isMatch=true;
                                    }
                            }
                            break;
                    }
                    // Each match becomes a two-entry map. contains compares maps by entry
                    // equality, so the same pair is added only once, while one WeChat user can
                    // still pair with several Jira users and the reverse.
                    if (isMatch) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("weChatUser", weChatUser);
                        map.put("jiraUser", jiraUser);
                        if (!list.contains(map)) {
                            list.add(map);
                        }
                    }
                }
            }
        }

        return list;

    }


}
