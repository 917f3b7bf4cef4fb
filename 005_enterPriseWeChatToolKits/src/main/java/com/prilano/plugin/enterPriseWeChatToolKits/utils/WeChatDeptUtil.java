/*
 * Fetches departments and their members through WeChatTokenUtil.getJson, using a token from
 * getToken, and turns the JSON into WeChatDepartment and WeChatUser objects. A null response or
 * nonzero errcode is logged and yields an empty list. toWeChatUser is shared with WeChatUserUtil
 * and takes department names from the list cached in WeChatUserFactory.WE_CHAT_DEPT_MAP under
 * "weChatDept". Names stay blank until that cache has been filled.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 企业微信部门与部门成员（department/list，user/list）
 */
public class WeChatDeptUtil {

    private static final Logger log = Logger.getLogger(WeChatDeptUtil.class);

    public static List<WeChatDepartment> getAllWeChatDepts() {
        List<WeChatDepartment> depts = new ArrayList<>();
        // If getToken returned null the URL carries "access_token=null", and the errcode check
        // below reports the failure.
        JSONObject result = WeChatTokenUtil.getJson("/cgi-bin/department/list?access_token=" + WeChatTokenUtil.getToken());
        if (result == null || result.getIntValue("errcode") != 0) {
            log.error("department/list failed: " + (result == null ? null : result.getString("errmsg")));
            return depts;
        }
        for (JSONObject jo : result.getJSONArray("department").toJavaList(JSONObject.class)) {
            WeChatDepartment dept = new WeChatDepartment(jo.getIntValue("id"), jo.getString("name"), jo.getIntValue("id"));
            // fastjson's getIntValue and getLongValue give 0 for absent fields, so a missing
            // parentid or order becomes 0.
            dept.setParentid(jo.getIntValue("parentid"));
            dept.setOrder(jo.getLongValue("order"));
            depts.add(dept);
        }
        return depts;
    }

    public static List<WeChatUser> getWeChatUerListByDept(int deptId, boolean fetchChild) {
        List<WeChatUser> users = new ArrayList<>();
        JSONObject result = WeChatTokenUtil.getJson("/cgi-bin/user/list?access_token=" + WeChatTokenUtil.getToken()
                + "&department_id=" + deptId + "&fetch_child=" + (fetchChild ? 1 : 0));
        if (result == null || result.getIntValue("errcode") != 0) {
            log.error("user/list failed: " + (result == null ? null : result.getString("errmsg")));
            return users;
        }
        for (JSONObject jo : result.getJSONArray("userlist").toJavaList(JSONObject.class)) {
            users.add(toWeChatUser(jo));
        }
        return users;
    }

    /**
     * 企业微信成员 json 转为 WeChatUser；部门名称取自已缓存的部门
     */
    static WeChatUser toWeChatUser(JSONObject jo) {
        // A member without a department array gets an empty id list.
        List<Integer> deptIds = jo.getJSONArray("department") == null ? new ArrayList<>() : jo.getJSONArray("department").toJavaList(Integer.class);
        List<WeChatDepartment> known = WeChatUserFactory.WE_CHAT_DEPT_MAP.getOrDefault("weChatDept", new ArrayList<>());
        List<WeChatDepartment> depts = new ArrayList<>();
        for (Integer id : deptIds) {
            // Each id is looked up linearly in the cached list; an id not found there gets an
            // empty name.
            String name = known.stream().filter(d -> d.getDeptId() == id).map(WeChatDepartment::getName).findFirst().orElse("");
            depts.add(new WeChatDepartment(id, name, id));
        }
        // The last argument keeps the raw ids as JSON text, e.g. ids 1 and 2 become "[1,2]".
        return new WeChatUser(jo.getString("userid"), jo.getString("name"), jo.getString("mobile"), jo.getString("email"),
                depts, JSONArray.toJSONString(deptIds));
    }
}
