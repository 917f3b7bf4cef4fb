/*
 * Spring MVC controller under /wechatuser that answers with JSON strings built from the enterprise
 * WeChat user list cached in WeChatUserFactory.WE_CHAT_USER_MAP under the key "weChatUser". The
 * lookup by user id and the full listing only read that cache. The department lookup refills an
 * empty cache by making OAuth-signed GET calls to the Jira base URL plus plugin path, then
 * attaches each user's departments. The sync endpoint reads and writes the syncUser and
 * syncUserTime properties and starts UserInfo.setUserInfo. setDept posts a department list to a
 * Jira REST endpoint.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;
import com.prilano.plugin.enterPriseWeChatToolKits.service.config.ConfigSetService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.servlet.UserInfo;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 提供对外提供WeChatUser接口
 */
@Controller
@RequestMapping("/wechatuser")
public class WeChatUserController {
    private static final Logger log = Logger.getLogger(WeChatUserController.class);

    /**
     * Service whose setUserInfo call runs the user sync in syncWechatUser.
     */
    @Autowired
    UserInfo userInfo ;

    /**
     * Its setConfigInfo is called once, when syncWechatUser first stores a sync timestamp.
     */
    @Autowired
    ConfigSetService configSetService;

    /**
     * Prefix of every outgoing URL in this class.
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    @Value("${pluginBaseUrl}")
    private String pluginBaseUrl;

    /**
     * consumerKey and consumerPrivateKey are passed to each new AtlassianOAuthClient to sign its
     * request.
     */
    @Value("${consumerKey}")
    private String consumerKey;

    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * Access token sent with every signed request this class makes.
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    /**
     * 根据 weChatUserId 查询 weChatUser
     *
     * @param weChatUserId 企业微信用户ID
     * @return json
     */
    @RequestMapping(value = "/getWeChatUserById",produces = "application/json;charset=UTF-8", method = RequestMethod.POST)
    @ResponseBody
    public String getWeChatUserById(@RequestBody String weChatUserId, HttpServletResponse response) {
        //设置跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control","no-cache");
        // A null list means the cache was never filled, so the response body is null.
        List<WeChatUser> weChatUsers = WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser");
        if (weChatUsers == null) {
            return null;
        }
        // The raw request body is compared with equals, so it must be the bare id: a body of abc
        // matches id "abc", but a JSON-quoted "abc" or a trailing newline does not.
        List<WeChatUser> weChatUsers1 = weChatUsers.stream().filter(weChatUser -> weChatUser.getWeChatUserId().equals(weChatUserId)).collect(Collectors.toList());
        if(weChatUsers1.size() > 0){
            // If several users share the id, only the first in cache order is returned.
            return JSONObject.toJSONString(weChatUsers1.get(0));
        }
        return null;
    }

    /**
     * 获取所有的 weChatUser
     *
     * @param response 响应
     * @return json
     */
    @RequestMapping(value = "/getAllWeChatUser",produces = "application/json;charset=UTF-8", method = RequestMethod.POST)
    @ResponseBody
    public String getAllWeChatUser(HttpServletResponse response) {
        //设置跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control","no-cache");
        List<WeChatUser> weChatUsers = WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser");
        return JSONObject.toJSONString(weChatUsers);
    }

    /**
     * Serializes the departments and streams them as the body of a signed POST; failures are only
     * printed, so the caller gets no signal.
     */
    public void setDept(List<WeChatDepartment> depts1){
        String url = jiraBaseUrl + "/rest/prilano-WeChatWork/latest/wechatdepartment/allAddOrUpdate";
        String depts = JSONObject.toJSONString(depts1);
        // Length is counted in UTF-8 bytes so that it matches the stream below; a Chinese
        // character counts as 3 bytes, not 1.
        long contentLength = new StringEntity(depts, "UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey,consumerPrivateKey,url,null);
        try {
            jiraoAuthClient.doPostNew(url,jiraAdminAccessToken,
                    new ByteArrayInputStream(depts.getBytes(StandardCharsets.UTF_8)),
                    String.valueOf(contentLength));
        } catch (JSONException | OAuthException | IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据部门ID 获取关联的人员
     *
     * @param deptId 部门ID
     * @return json
     */
    @RequestMapping(value = "/getWeChatUserByDept",produces = "application/json;charset=UTF-8", method = RequestMethod.POST)
    @ResponseBody
    public String getWeChatUserByDept(@RequestBody String deptId, HttpServletResponse response) {
        //设置跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control","no-cache");
        log.info(DsdHelper.nowTime("getWeChatUserByDept ---- start"));
        List<WeChatUser> weChatUsers = WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser");
        // The cache is refetched when it is either missing or empty.
        if(weChatUsers == null || weChatUsers.size() <= 0){
            //为空 去CF 在查询一遍
            weChatUsers = new ArrayList<>();
            String url = jiraBaseUrl + pluginBaseUrl + "/wechatuser/getAllWeChatUser";
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey,consumerPrivateKey,url,null);
            try {
                // The reply must be a JSON object whose "values" field holds the user array.
                JSONObject jsonObject = JSONObject.parseObject(jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken));
                weChatUsers = JSONArray.parseArray(jsonObject.get("values").toString(),WeChatUser.class);
                //见部门拼接到用户
                List<WeChatDepartment> depts = WeChatUserFactory.WE_CHAT_DEPT_MAP.get("weChatDept");
                // Departments come from the department cache, and are fetched remotely only when
                // that list is empty.
                if(depts.size() <= 0){
                    //没有部门 去获取下
                    String urlDept = jiraBaseUrl + pluginBaseUrl + "/wechatdepartment/getAllWeChatDepartment";
                    JSONObject jsonObjectDept = JSONObject.parseObject(jiraoAuthClient.doGetToJson(
                            urlDept, jiraAdminAccessToken));
                    depts = JSONArray.parseArray(jsonObjectDept.get("values").toString(),WeChatDepartment.class);
                }
                // The merge function keeps the later department on a repeated deptId instead of
                // letting toMap throw.
                Map<Integer, WeChatDepartment> map = depts.stream().collect(Collectors.toMap(WeChatDepartment::getDeptId, dept -> dept, (oldValue,newValue) -> newValue));
                weChatUsers.forEach(weChatUser -> {
                    // deptId holds JSON array text such as "[1,9]"; ids missing from the map are
                    // dropped, so with only department 1 known, the user gets one department.
                    List<Integer> integers = JSONArray.parseArray(weChatUser.getDeptId(),Integer.class);
                    List<WeChatDepartment> deptUser = new ArrayList<>();
                    integers.forEach(i ->{
                        if(map.containsKey(i)){
                            deptUser.add(map.get(i));
                        }
                    });
                    weChatUser.setDepts(deptUser);
                });
                //把CF里面的放到缓存上
                WeChatUserFactory.WE_CHAT_USER_MAP.put("weChatUser",weChatUsers);
            } catch (JSONException | IOException | OAuthException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // Ids of users already placed in "usefulDept", so a user id repeated in the list lands in
        // "uselessDept" the second time; two entries for id "u1" in department 3 yield one result.
        List<String> strings = new ArrayList<>();
        Map<String, List<WeChatUser>> listMap = weChatUsers.stream().collect(Collectors
                .groupingBy(user -> {
                    if(strings.contains(user.getWeChatUserId())){
                        return "uselessDept";
                    }
                    // Department ids are turned into strings and compared with the raw body, so a
                    // body of 3 matches deptId 3.
                    if(user.getDepts().stream().map(d -> d.getDeptId() + "").collect(Collectors.toList()).contains(deptId)){
                        strings.add(user.getWeChatUserId());
                        return "usefulDept";
                    }
                    return "uselessDept";
                }));
        log.info(DsdHelper.nowTime("getWeChatUserByDept ---- end"));
        // With no matching user, there is no "usefulDept" group and the serialization of null is
        // returned.
        return JSONObject.toJSONString(listMap.get("usefulDept"));
    }

    /**
     * 同步User
     *
     * @param syncType 为 0 时触发同步
     * @return json
     */
    @RequestMapping(value = "/syncWechatUser",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String syncWechatUser(@RequestParam int syncType, HttpServletResponse response) {
        // 设置跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control","no-cache");
        boolean syncStatus = true;
        Map<String, Object> objectMap = new HashMap<>();
        // 获取当前同步状态
        int syncUser = Integer.parseInt(Objects.requireNonNull(PropertiesFileUtils.getValueByKey("syncUser")));
        String syncUserTime = PropertiesFileUtils.getValueByKey("syncUserTime");
        // On the first call with no timestamp, the current millis are stored and the config is set
        // up.
        if (syncUserTime == null || "".equals(syncUserTime)) {
            // 新增
            PropertiesFileUtils.createOrUpdate("syncUserTime", String.valueOf(System.currentTimeMillis()));
            configSetService.setConfigInfo();
        }
        // 如果不是同步中 且 syncType 为 0 则去同步
        if(syncUser != 1 && syncType == 0){
            try {
                userInfo.setUserInfo();
            }catch (Exception e){
                // Any exception from the sync only sets syncTag to false and is not rethrown.
                syncStatus = false;
            }
        }
        objectMap.put("syncTag",syncStatus);
        // Time and status are re-read after the sync so that the reply shows any values it
        // changed.
        objectMap.put("syncTime",PropertiesFileUtils.getValueByKey("syncUserTime"));
        objectMap.put("syncStatus",Integer.parseInt(Objects.requireNonNull(PropertiesFileUtils.getValueByKey("syncUser"))));
        if(WeChatUserFactory.WE_CHAT_USER_MAP.containsKey("weChatUser")){
            // syncCount is the cached list size, and is 0 when the key is absent.
            objectMap.put("syncCount",WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser").size());
        }else {
            objectMap.put("syncCount",0);
        }
        return JSONObject.toJSONString(objectMap);
    }

}
