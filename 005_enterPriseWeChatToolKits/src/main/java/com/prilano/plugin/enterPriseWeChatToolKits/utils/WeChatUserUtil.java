/*
 * Exchanges a web-authorization code for a member UserId and fetches member details, both through
 * WeChatTokenUtil.getJson; failures are logged as warnings and return null.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;

import org.apache.log4j.Logger;

/**
 * 企业微信成员（user/getuserinfo，user/get）
 */
public class WeChatUserUtil {

    private static final Logger log = Logger.getLogger(WeChatUserUtil.class);

    /**
     * 网页授权的 code 换成员 UserId；失败时为 null
     */
    public static String getUserIdByCode(String code) {
        JSONObject result = WeChatTokenUtil.getJson("/cgi-bin/user/getuserinfo?access_token=" + WeChatTokenUtil.getToken() + "&code=" + code);
        if (result == null || result.getIntValue("errcode") != 0) {
            log.warn("user/getuserinfo failed: " + (result == null ? null : result.getString("errmsg")));
            return null;
        }
        // The field name is case-sensitive; a response without UserId gives null.
        return result.getString("UserId");
    }

    /**
     * 成员详情；没有该成员时为 null
     */
    public static WeChatUser getWeChatUserInfo(String userId) {
        JSONObject result = WeChatTokenUtil.getJson("/cgi-bin/user/get?access_token=" + WeChatTokenUtil.getToken() + "&userid=" + userId);
        if (result == null || result.getIntValue("errcode") != 0) {
            log.warn("user/get failed: " + (result == null ? null : result.getString("errmsg")));
            return null;
        }
        // Reuses toWeChatUser, so department names resolve the same way as in list results.
        return WeChatDeptUtil.toWeChatUser(result);
    }
}
