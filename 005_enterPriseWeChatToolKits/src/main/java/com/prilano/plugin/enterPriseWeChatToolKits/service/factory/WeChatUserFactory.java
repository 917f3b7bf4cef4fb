/*
 * Keeps static caches shared by every instance: chat users and departments in lists under fixed
 * keys, and request-type records counted by how often equal JSON appears. getAllWeChatUser asks
 * UserInfo to load users and then reads the list under weChatUser, which
 * getWeChatUserByWeChatUserId searches. putRequestType appends a record and getRequestTypeFive
 * returns the five most repeated ones; putRequestTypeAndProject keeps only the latest value for
 * each kind.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.factory;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;
import com.prilano.plugin.enterPriseWeChatToolKits.service.servlet.UserInfo;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 业务常见工具类
 */
@Component
public class WeChatUserFactory {
    //缓存企业微信的所有用户
    public static final Map<String, List<WeChatUser>> WE_CHAT_USER_MAP = new HashMap<>();
    //缓存企业微信的所有部门
    public static final Map<String, List<WeChatDepartment>> WE_CHAT_DEPT_MAP = new HashMap<>();
    //缓存统计
    public static final Map<String, Object> REQUEST_TYPE_COUNT = new HashMap<>();

    @Autowired
    UserInfo userInfo;

    /**
     * @return: java.util.List<WeChatUser>
     * @Description: 缓存所有用户
     */
    public List<WeChatUser> getAllWeChatUser() {
        //缓存WeChat用户
        userInfo.setUserInfo();
        // Reads whatever list is under weChatUser after the load; null if that key is absent.
        return WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser");
    }

    /**
     * @return: WeChatUser
     * @Description: 通过weChatUserId获取用户
     * @Param: weChatUserId
     */
    public WeChatUser getWeChatUserByWeChatUserId(String weChatUserId) {
        List<WeChatUser> weChatUsers = WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser");
        // Needs the weChatUser list loaded first, otherwise the null list throws
        // NullPointerException; returns the first user whose id equals the argument, or null.
        List<WeChatUser> weChatUsers1 = weChatUsers.stream().filter(weChatUser -> weChatUser.getWeChatUserId().equals(weChatUserId)).collect(Collectors.toList());
        if (weChatUsers1.size() > 0) {
            return weChatUsers1.get(0);
        }
        return null;
    }

    /**
     * Holds the growing list of recorded request-type JSON under countRequestType; nothing here
     * removes entries.
     */
    public static final Map<String, Object> REQUESTTYPE_OR_PROJECT = new HashMap<>();

    public static void putRequestType(JSONObject maps) {
        List<JSONObject> jsonObjects = new ArrayList<>();
        // The first call starts a new list; later calls append to the stored list itself.
        if (REQUESTTYPE_OR_PROJECT.containsKey("countRequestType")) {
            jsonObjects = (List<JSONObject>) REQUESTTYPE_OR_PROJECT.get("countRequestType");
        }
        jsonObjects.add(maps);
        REQUESTTYPE_OR_PROJECT.put("countRequestType", jsonObjects);

        System.out.println("?--------------------------->" + jsonObjects.toString());
        System.out.println(getRequestTypeFive());
    }

    public static List<JSONObject> getRequestTypeFive() {
        List<JSONObject> jsonObject = new ArrayList<>();
        if (REQUESTTYPE_OR_PROJECT.containsKey("countRequestType")) {
            jsonObject = (List<JSONObject>) REQUESTTYPE_OR_PROJECT.get("countRequestType");
        }
        // 存json的所有唯一 key, key的内容相同，就是重复
        Map<Object, Long> map = jsonObject.stream().collect(Collectors.groupingBy(item -> item, Collectors.counting()));

        List<Map.Entry<Object, Long>> list = new ArrayList<Map.Entry<Object, Long>>(map.entrySet());       //转换为list
        // 按出现次数降序排列
        Collections.sort(list, new Comparator<Map.Entry<Object, Long>>() {
            @Override
            public int compare(Map.Entry<Object, Long> o1, Map.Entry<Object, Long> o2) {
                // Descending by count, so the most repeated JSON comes first; order among equal
                // counts follows the map's iteration order.
                return Math.toIntExact(o2.getValue() - o1.getValue());
            }
        });
        List<JSONObject> list1 = new ArrayList<>();
        int t = 0;
        // Keeps at most five keys, e.g. records A,B,A,C,A,B give counts A=3, B=2, C=1 and return
        // [A, B, C].
        for (Map.Entry<Object, Long> entry : list) {
            System.out.println(entry.getKey() + "-----------------" + entry.getValue());
            list1.add((JSONObject) entry.getKey());
            t++;
            if (t >= 5) {
                break;
            }
        }
        return list1;
    }


    /**
     * Casts maps to a Map, so anything else throws ClassCastException; type 1 replaces
     * requestTypeList, any other type replaces targetProject.
     */
    public static void putRequestTypeAndProject(Object maps, int type) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = (Map<String, Object>) maps;
        list.add(map);

        if (type == 1) {
            WebUtils.castMap(REQUEST_TYPE_COUNT.get("requestTypeList"), Object.class);
            REQUEST_TYPE_COUNT.put("requestTypeList", maps);
        } else {
            REQUEST_TYPE_COUNT.put("targetProject", maps);
        }
    }

    private String sort2(Map<String, Object> map) {
        return (String) map.get("count");
    }

    /**
     * With nothing recorded this returns an empty list.
     */
    public static void main(String[] args) {
        getRequestTypeFive();
    }

}
