/*
 * Pulls every WeChat department and the users of each, caches them in WeChatUserFactory's static
 * maps, and posts both lists as JSON to plugin REST endpoints in Jira through an OAuth-signed
 * client. setUserInfo sets a syncUser property to 1 at the start and 2 at the end, records the
 * sync time, and then calls configSetService.setConfigInfo. main is a standalone fastjson
 * serialization demo that the sync does not use.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.servlet.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;
import com.prilano.plugin.enterPriseWeChatToolKits.service.config.ConfigSetService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.servlet.UserInfo;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WeChatDeptUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.oauth.OAuthException;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UserInfoImpl implements UserInfo {
    private static final Logger logger = Logger.getLogger(UserInfoImpl.class);
    @Value("${sCorpID}")
    private String sCorpID;
    @Value("${secret}")
    private String secret;
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;
    @Value("${consumerKey}")
    private String consumerKey;
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;
    @Autowired
    ConfigSetService configSetService;
    /**
     * 同步企业微信部门与用户信息,并传到jira中
     */
    @Override
    public void setUserInfo() {
        logger.info("start --------------> setUserInfo");
        try {
            //标识当前数据正在同步
            PropertiesFileUtils.createOrUpdate("syncUser","1");
            //先获取部门信息,并放入静态工厂中
            List<WeChatDepartment> depts = WeChatDeptUtil.getAllWeChatDepts();
            //部门信息
            WeChatUserFactory.WE_CHAT_DEPT_MAP.put("weChatDept",depts);
            //创建本地用户列表,放入静态工厂
            List<WeChatUser> weChatUsers = new ArrayList<>();
            //遍历每个部门,获取部门内员工信息
            for (WeChatDepartment dept : depts) {

                // Makes one request per department and appends the users found in department
                // order.
                List<WeChatUser> weChatUserList = WeChatDeptUtil.getWeChatUerListByDept(dept.getId(),false);
                if (weChatUserList.size() > 0){
                    weChatUsers.addAll(weChatUserList);
                }
            }
            //部门信息写到jira中
            setDept(depts);
            //保存到静态工厂中
            WeChatUserFactory.WE_CHAT_USER_MAP.put("weChatUser",weChatUsers);
            //调用插件提供的接口将用户列表传到第三方系统中储存
            String url = jiraBaseUrl + "/rest/prilano-WeChatWork/latest/wechatuser/createOrupdate";
            // fastjson serializes the whole user list into one JSON array, which is sent in a
            // single POST.
            String listWeChatUsers = JSONObject.toJSONString(weChatUsers);
            //获取参数长度
            long contentLength = new StringEntity(listWeChatUsers,"UTF-8").getContentLength();
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey,consumerPrivateKey,url,null);
            try {
                // A failed post is only printed, so the sync time and the finished flag below are
                // still written.
                jiraoAuthClient.doPostNew(url,jiraAdminAccessToken,new ByteArrayInputStream(listWeChatUsers.getBytes(StandardCharsets.UTF_8)),String.valueOf(contentLength));
            } catch (JSONException | OAuthException | IOException | URISyntaxException e) {
                e.printStackTrace();
            }
            //记录当前同步时间,时间戳格式
            PropertiesFileUtils.createOrUpdate("syncUserTime",String.valueOf(System.currentTimeMillis()));
            //标识当前数据同步结束
            PropertiesFileUtils.createOrUpdate("syncUser","2");
            //同步配置信息
            configSetService.setConfigInfo();
        }catch (Exception e){
           logger.error("error --------------> setUserInfo",e);
        }

    }

    /**
     * 部门信息写到jira中
     * @param depts1
     */
    public void setDept(List<WeChatDepartment> depts1){
        // Follows the same steps as the user upload: serialize with fastjson, measure the UTF-8
        // bytes, and POST with the admin token. Errors are printed but not rethrown, so
        // setUserInfo carries on.
        String url = jiraBaseUrl + "/rest/prilano-WeChatWork/latest/wechatdepartment/allAddOrUpdate";
        String depts = JSONObject.toJSONString(depts1);
        long contentLength = new StringEntity(depts,"UTF-8").getContentLength();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey,consumerPrivateKey,url,null);
        try {
            jiraoAuthClient.doPostNew(url,jiraAdminAccessToken,new ByteArrayInputStream(depts.getBytes(StandardCharsets.UTF_8)),String.valueOf(contentLength));
        } catch (JSONException | OAuthException | IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds ten objects with keys k and k1, then prints the array once after parsing output
     * written with circular-reference detection disabled, and once as default output.
     */
    public static void main(String[] args) {
        JSONArray jsonArray = new JSONArray();
        for(int i=0;i<10;i++){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("k","k"+i);
            jsonObject.put("k1","k1"+i);
            jsonArray.add(jsonObject);
        }

        String str = JSONObject.toJSONString(jsonArray, SerializerFeature.DisableCircularReferenceDetect);
        System.out.println(JSONArray.parseArray(str));
        System.out.println(JSONObject.toJSONString(jsonArray));
    }

}
