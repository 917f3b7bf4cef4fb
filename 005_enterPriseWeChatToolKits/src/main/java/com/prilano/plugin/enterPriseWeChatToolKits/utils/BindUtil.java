/*
 * Moves a WeChat user through bind states stored in a JSON file through JsonFileUtils. isBind 0
 * means unbound, 1 means an application awaiting approval, and 2 means bound to a Jira user. Every
 * change either fetches the stored record, or builds a fresh one from
 * WeChatUserUtil.getWeChatUserInfo, then sets fields and saves it with
 * createOrUpdateByWeChatUserId. The lookups report 0 when no record exists. getAllApplyingData
 * scans the raw JSON array and rebuilds WeChatUser objects for customers whose isBind is 1.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindUtil {
    private static final Logger logger = Logger.getLogger(BindUtil.class);

    public static int isBind(String userId){
        // A missing record gives 0, so an unknown user reads as unbound.
        WeChatAndJiraUser w = JsonFileUtils.getWeChatAndJiraUserByWeChatUserId(userId);
        int isBind = 0;
        if(w!=null){
            isBind = w.getIsBind();
        }
        return isBind;
    }

    public static int isBind_ByJiraUserKey(String jiraUserKey){
        // Same as isBind, but it finds the record by Jira user key.
        WeChatAndJiraUser w = JsonFileUtils.getWeChatAndJiraUserByJiraUserKey(jiraUserKey);
        int isBind = 0;
        if(w!=null){
            isBind = w.getIsBind();
        }
        return isBind;
    }

    public static boolean applyForBind(String userId){
        WeChatUser weChatUser = WeChatUserUtil.getWeChatUserInfo(userId);
        // If the WeChat lookup fails, it returns false before anything is written.
        if (weChatUser == null) {
            return false;
        }
        // A fresh record is built instead of editing the stored one, so the saved record gets
        // "customer" and empty string arguments in place of what was there. It differs from
        // applyForBindSuccess and applyForunBind only in the numeric state (1 here) and the key
        // argument.
        WeChatAndJiraUser w = new WeChatAndJiraUser(userId,weChatUser.getName(),weChatUser.getMobile(),weChatUser.getEmail(),weChatUser.getDepts(),"customer",1,"","","","",false);
        return JsonFileUtils.createOrUpdateByWeChatUserId(w);
    }

    public static boolean applyForBindSuccess(String userId){
        WeChatUser weChatUser = WeChatUserUtil.getWeChatUserInfo(userId);
        if (weChatUser == null) {
            return false;
        }
        // Same as applyForBind, but with state 2 and a fixed key string.
        WeChatAndJiraUser w = new WeChatAndJiraUser(userId,weChatUser.getName(),weChatUser.getMobile(),weChatUser.getEmail(),weChatUser.getDepts(),"customer",2,"JIRAUSER10101","","","",false);
        return JsonFileUtils.createOrUpdateByWeChatUserId(w);
    }

    public static boolean applyForunBind(String userId) {
        WeChatUser weChatUser = WeChatUserUtil.getWeChatUserInfo(userId);
        if (weChatUser == null) {
            return false;
        }
        // Same as applyForBind, but with state 0. Every string argument after the type is empty.
        WeChatAndJiraUser w = new WeChatAndJiraUser(userId,weChatUser.getName(),weChatUser.getMobile(),weChatUser.getEmail(),weChatUser.getDepts(),"customer",0,"","","","",false);
        return JsonFileUtils.createOrUpdateByWeChatUserId(w);
    }

    public static List<WeChatUser> getAllApplyingData() {
        JSONArray ja = JsonFileUtils.readJsonFile();
        ArrayList<WeChatUser> list = new ArrayList<>();
        for (int i=0;i<ja.length();i++) {
            // The try sits inside the loop, so a JSONException only skips the current entry and
            // the scan goes on. A NumberFormatException from parseInt is not caught here and ends
            // the whole scan.
            try {
                JSONObject jo = ja.getJSONObject(i);
                // userType and isBind must be present, or getString or getInt throw and the entry
                // is skipped. The four name and contact fields are optional and default to "".
                if("customer".equals(jo.getString("userType")) && (jo.getInt("isBind")==1)) {
                    String weChatUserId = jo.has("weChatUserId") ? jo.getString("weChatUserId") : "";
                    String weChatUserName = jo.has("weChatUserName") ? jo.getString("weChatUserName") : "";
                    String weChatMobile = jo.has("weChatMobile") ? jo.getString("weChatMobile") : "";
                    String weChatEmail = jo.has("weChatEmail") ? jo.getString("weChatEmail") : "";

                    // An entry without a weChatDepts array is skipped through the catch.
                    JSONArray deptJA = jo.getJSONArray("weChatDepts");
                    ArrayList<WeChatDepartment> departmentList = new ArrayList<>();
                    for (int j=0;j<deptJA.length();j++) {
                        JSONObject deptJO = deptJA.getJSONObject(j);

                        // The id is read as a string and parsed below, so "12" becomes 12.
                        String id = deptJO.getString("id");
                        String name = deptJO.getString("name");

                        WeChatDepartment department = new WeChatDepartment(Integer.parseInt(id), name,Integer.parseInt(id));
                        departmentList.add(department);
                    }
                    // Builds a JSON array text of the department ids. Ids 3 and 7 give ["3","7"].
                    List<String> strings = departmentList.stream().map(d -> d.getDeptId() + "").collect(Collectors.toList());
                    WeChatUser weChatUser = new WeChatUser(
                            weChatUserId,
                            weChatUserName,
                            weChatMobile,
                            weChatEmail,
                            departmentList,
                            com.alibaba.fastjson.JSONObject.toJSONString(strings)
                    );
                    list.add(weChatUser);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static boolean approveAndDoBindForWeChatUser(String weChatUserId,String jiraUserKey,String jiraUserName,String jiraUserEmail){
        // This works from any current state, not only 1. An unknown WeChat id returns false.
        WeChatAndJiraUser w = JsonFileUtils.getWeChatAndJiraUserByWeChatUserId(weChatUserId);
        if(w!=null){
            w.setIsBind(2);
            w.setJiraUserKey(jiraUserKey);
            w.setJiraUserName(jiraUserName);
            w.setJiraUserEmail(jiraUserEmail);
            w.setJiraAccessToken("");
            return JsonFileUtils.createOrUpdateByWeChatUserId(w);
        }
        return false;
    }

    public static boolean doBindForCustomer(String weChatUserId,String jiraUserKey,String jiraUserName,String jiraUserEmail,String userType){
        // Releasing the Jira key from its previous holder first leaves only the new record holding
        // it. If user A holds key K and B is bound to K, A ends at state 0 with empty Jira fields
        // and B ends at 2 with K. The result of saving A is ignored.
        WeChatAndJiraUser old_weChatAndJiraUser = JsonFileUtils.getWeChatAndJiraUserByJiraUserKey(jiraUserKey);
        if (old_weChatAndJiraUser != null) {
            old_weChatAndJiraUser.setIsBind(0);
            old_weChatAndJiraUser.setJiraUserKey("");
            old_weChatAndJiraUser.setJiraUserName("");
            old_weChatAndJiraUser.setJiraUserEmail("");
            old_weChatAndJiraUser.setUserType("customer");
            old_weChatAndJiraUser.setJiraAccessToken("");
            JsonFileUtils.createOrUpdateByWeChatUserId(old_weChatAndJiraUser);
        }

        // If this lookup fails, the method returns false, but the previous holder has already been
        // released.
        WeChatUser weChatUser = WeChatUserUtil.getWeChatUserInfo(weChatUserId);

        if (weChatUser!=null){
            // This is a new object, so fields not set here, such as approveState, keep whatever
            // the no-arg constructor gives.
            WeChatAndJiraUser new_w = new WeChatAndJiraUser();
            new_w.setWeChatUserId(weChatUser.getWeChatUserId());
            new_w.setWeChatUserName(weChatUser.getName());
            new_w.setWeChatMobile(weChatUser.getMobile());
            new_w.setWeChatEmail(weChatUser.getEmail());
            new_w.setDepts(weChatUser.getDepts());
            new_w.setIsBind(2);
            new_w.setJiraUserKey(jiraUserKey);
            new_w.setJiraUserName(jiraUserName);
            new_w.setJiraUserEmail(jiraUserEmail);
            new_w.setUserType(userType);
            new_w.setJiraAccessToken("");
            return JsonFileUtils.createOrUpdateByWeChatUserId(new_w);
        }
        return false;
    }

    public static boolean doUnBind(String weChatUserId) {
        WeChatAndJiraUser weChatAndJiraUser = JsonFileUtils.getWeChatAndJiraUserByWeChatUserId(weChatUserId);
        if (weChatAndJiraUser != null) {
            // Only a bound record (2) can be unbound. States 0 and 1 return false without writing.
            if (weChatAndJiraUser.getIsBind() == 2) {
                weChatAndJiraUser.setIsBind(0);
                weChatAndJiraUser.setJiraUserKey("");
                weChatAndJiraUser.setJiraUserName("");
                weChatAndJiraUser.setJiraUserEmail("");
                weChatAndJiraUser.setJiraAccessToken("");
                return JsonFileUtils.createOrUpdateByWeChatUserId(weChatAndJiraUser);
            }
            return false;
        }
        return false;
    }

    public static boolean doReject(String weChatUserId) {
        WeChatAndJiraUser weChatAndJiraUser = JsonFileUtils.getWeChatAndJiraUserByWeChatUserId(weChatUserId);
        if (weChatAndJiraUser != null) {
            // Only a pending record (1) can be rejected. Apart from the state, every other field
            // is saved unchanged.
            if (weChatAndJiraUser.getIsBind() == 1) {
                weChatAndJiraUser.setIsBind(0);
                return JsonFileUtils.createOrUpdateByWeChatUserId(weChatAndJiraUser);
            }
            return false;
        }
        return false;
    }

    public static boolean updateApproveState(String weChatUserId,Boolean approveState) {
        WeChatAndJiraUser weChatAndJiraUser = JsonFileUtils.getWeChatAndJiraUserByWeChatUserId(weChatUserId);
        if (weChatAndJiraUser != null) {
            weChatAndJiraUser.setApproveState(approveState);
            // The save result is ignored, so this returns true whenever the record exists.
            JsonFileUtils.createOrUpdateByWeChatUserId(weChatAndJiraUser);
            return true;
        }
        return false;
    }
}
