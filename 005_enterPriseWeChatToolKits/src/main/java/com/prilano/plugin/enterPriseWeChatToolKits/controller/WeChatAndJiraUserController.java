/*
 * Serves lookups that link WeChat Work users to Jira users. getCode resolves a WeChat OAuth code
 * to a user ID, reads that user's bind value through the service and renders the index view with
 * those values. The JSON endpoints take Jira user keys and answer from JsonFileUtils. They fill in
 * a blank customer record for any key with no match, so callers get one entry per requested key.
 * The two batch endpoints share getWeChatAndJiraUsers, and the lookup endpoints send a wildcard
 * CORS header and disable caching.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.GzipUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.JsonFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.Lz4Util;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WeChatUserUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/weChatAndJiraUser")
public class WeChatAndJiraUserController {

    private final static Logger logger = Logger.getLogger(WeChatAndJiraUserController.class);

    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;

    @RequestMapping("/getCode")
    public String getCode(String code, String state, ModelMap modal) throws JSONException, OAuthException, IOException, URISyntaxException {
        logger.info(String.format("code = %s state = %s ", code, state));
        String userId = WeChatUserUtil.getUserIdByCode(code);
        logger.info("userid: " + userId);
        // The model flag isBind is true exactly when the stored bind value is 0: a bind value of 0
        // gives true, and 1 gives false.
        int bind = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(userId).getIsBind();
        boolean isBind = bind == 0;
        modal.addAttribute("code", code);
        modal.addAttribute("state", state);
        modal.addAttribute("userid", userId);
        modal.addAttribute("isBind", isBind);
        return "index";
    }

    @RequestMapping(value = "/getWeChatAndJiraUsersByJiraUserKeys", produces = "application/json;charset=UTF-8", method = RequestMethod.POST)
    @ResponseBody
    public String getWeChatAndJiraUsersByJiraUserKeys(@RequestBody String jiraUserKeys, HttpServletResponse response) {
        // Lets a browser page from any origin call this endpoint and stops the answer from being
        // cached.
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        logger.info(String.format("jiraUserKeys = %s ", jiraUserKeys));
        // The body must be a JSON object. Its jiraUserKeys field is taken as a string, and an
        // absent field becomes an empty string before DsdHelper.toList splits it.
        jiraUserKeys = JSONObject.parseObject(jiraUserKeys).get("jiraUserKeys") != null ? JSONObject.parseObject(jiraUserKeys).get("jiraUserKeys").toString() : "";
        List<String> jiraUserKeysList = DsdHelper.toList(jiraUserKeys);
        ArrayList<WeChatAndJiraUser> list = getWeChatAndJiraUsers(jiraUserKeysList);
        // The answer is the list's toString, so its wire format depends on
        // WeChatAndJiraUser.toString.
        return list.toString();
    }


    @RequestMapping(value = "/searchJiraCustomer", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String searchJiraCustomer(@RequestBody List<String> userKeys, HttpServletResponse response) throws IOException {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");

        DsdHelper.nowTime(1);
        ArrayList<WeChatAndJiraUser> list = getWeChatAndJiraUsers(userKeys);
        DsdHelper.nowTime(2);
        GzipUtils.compress(list.toString());
        DsdHelper.nowTime(3);
        byte[] b1 =list.toString().getBytes();
        DsdHelper.nowTime(4);
        GzipUtils.jdkDeflaterCompress(b1);
        DsdHelper.nowTime(5);
        Lz4Util.compressedByte(b1);
        DsdHelper.nowTime(6);
        Lz4Util.lz4Compress(b1, 1024 * 100);
        DsdHelper.nowTime(7);
        // The response is the plain list string, in the same form that
        // getWeChatAndJiraUsersByJiraUserKeys returns.
        return list.toString();
    }

    /**
     * Keeps the request's order and length. Each key yields exactly one entry, a duplicate key
     * yields a duplicate entry, and an empty list yields an empty list. The key-to-user map is
     * fetched once per call and shared by every key.
     */
    private ArrayList<WeChatAndJiraUser> getWeChatAndJiraUsers(@RequestBody List<String> jiraUserKeys) {
        ArrayList<WeChatAndJiraUser> list = new ArrayList<>();
        Map<String, WeChatAndJiraUser> userMaps = JsonFileUtils.getMapforWeChatAndJiraUser();
        jiraUserKeys.forEach(userKey -> {
            WeChatAndJiraUser weChatAndJiraUser = userMaps.get(userKey);
            if (weChatAndJiraUser != null) {
                list.add(weChatAndJiraUser);
            } else {
                // An unknown key gets a record with empty fields, user type customer, bind value 0
                // and the requested key, so the client can still match it to its request.
                WeChatAndJiraUser weChatAndJiraUser2 = new WeChatAndJiraUser("", "", "",
                        "", new ArrayList<>(), "", 0, "", "", "",
                        "", false);
                weChatAndJiraUser2.setUserType("customer");
                weChatAndJiraUser2.setIsBind(0);
                weChatAndJiraUser2.setJiraUserKey(userKey);
                list.add(weChatAndJiraUser2);
            }
        });
        return list;
    }

    @RequestMapping(value = "/getWeChatAndJiraUserByJiraUserKey", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public WeChatAndJiraUser getWeChatAndJiraUserByJiraUserKey(@RequestParam String jiraUserKey,HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        logger.info(String.format("jiraUserKey = %s ",jiraUserKey));
        // This single-key lookup calls JsonFileUtils directly instead of the map. A miss returns
        // the same customer record as the batch path, which Spring serializes as JSON.
        WeChatAndJiraUser weChatAndJiraUser = JsonFileUtils.getWeChatAndJiraUserByJiraUserKey(jiraUserKey);
        if (weChatAndJiraUser != null) {
            logger.info(String.format("weChatAndJiraUser = %s ",weChatAndJiraUser.toString()));
            return weChatAndJiraUser;
        } else {
            WeChatAndJiraUser weChatAndJiraUser2 = new WeChatAndJiraUser("", "", "", "", new ArrayList<>(), "", 0, "", "", "", "", false);
            weChatAndJiraUser2.setUserType("customer");
            weChatAndJiraUser2.setIsBind(0);
            weChatAndJiraUser2.setJiraUserKey(jiraUserKey);
            return weChatAndJiraUser2;
        }
    }

}
