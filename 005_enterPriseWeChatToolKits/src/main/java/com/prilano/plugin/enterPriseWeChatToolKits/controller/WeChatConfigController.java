/*
 * Reads and writes the plugin's configuration as key/value pairs stored through
 * PropertiesFileUtils. GET /config returns every ConfigEnum key with its stored value. POST
 * /config and GET /configSet write each non-empty value and echo the written pairs back; on an
 * error they add status 500 and a localized message to whatever was already collected. After
 * writing, ConfigSetService.setConfigInfo is called. /configSet also schedules a background load
 * of WeChat users when the WeChatUserFactory caches lack an entry.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.ConfigEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.service.config.ConfigSetService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.servlet.UserInfo;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wechatConfig")
public class WeChatConfigController {
    private static final Logger logger = Logger.getLogger(WeChatConfigController.class);
    @Autowired
    UserInfo userInfo;

    @Autowired
    ConfigSetService configSetService;

    @RequestMapping(value = "/config", produces = "application/json;charset=UTF-8", method = RequestMethod.GET)
    @ResponseBody
    public String getConfig(HttpServletResponse response) throws JSONException {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        JSONObject jsonObject = new JSONObject();
        try {
            // Each enum constant supplies one key, so the response holds one entry for each
            // constant read before any failure.
            for (ConfigEnum configEnum : ConfigEnum.values()) {
                String value = PropertiesFileUtils.getValueByKey(configEnum.getKey());
                jsonObject.put(configEnum.getKey(), value);
            }
        } catch (Exception e) {
            jsonObject.put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechatConfig.config.tip-1"));
            logger.error(String.format("wechatConfig --> getConfig ==> getConfig failed!!!"), e);
        }
        return jsonObject.toString();
    }


    @RequestMapping(value = "/config", produces = "application/json;charset=UTF-8", method = RequestMethod.POST)
    @ResponseBody
    public String getConfig(HttpServletResponse response, @RequestBody Map<String, String> configBean) throws JSONException {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        JSONObject jsonObject = new JSONObject();
        try {
            // A null map skips both the writes and setConfigInfo, and the response is an empty
            // object.
            if (Objects.nonNull(configBean)) {
                for (Map.Entry<String, String> map : configBean.entrySet()) {
                    String key = map.getKey();
                    String value = map.getValue();
                    // Empty or null values are skipped, so a blank field never overwrites a stored
                    // setting and is not echoed.
                    if (StringUtils.isNotEmpty(value)) {
                        PropertiesFileUtils.createOrUpdate(key, value);
                        jsonObject.put(key, value);
                    }
                }
                // Runs once after all writes so it works from the full new set. If any write
                // throws, this call is skipped, while the writes made before the failure stay
                // stored.
                configSetService.setConfigInfo();
            }
        } catch (Exception e) {
            jsonObject.put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechatConfig.config.tip-2") +"！");
            logger.error(String.format("wechatConfig --> getConfig ==> getConfig failed!!!"), e);
        }
        return jsonObject.toString();
    }

    @RequestMapping(value = "/configSet", produces = "application/json;charset=UTF-8", method = RequestMethod.GET)
    @ResponseBody
    public String getConfigSet(HttpServletResponse response, @RequestParam String jsonStr) throws JSONException {

        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");

        JSONObject jsonObject = new JSONObject();

        // Parsing runs outside the try, so a malformed jsonStr escapes the handler instead of
        // producing the 500 JSON.
        Map<String, Object> configBean = getStringToMap(jsonStr);

        try {
            if (Objects.nonNull(configBean)) {
                for (Map.Entry<String, Object> map : configBean.entrySet()) {
                    String key = map.getKey().trim();
                    // Keys and values are trimmed before the empty test, so a value made only of
                    // spaces is skipped. A null value throws here and yields the 500 response.
                    String value = map.getValue().toString().trim();
                    if (StringUtils.isNotEmpty(value)) {
                        PropertiesFileUtils.createOrUpdate(key, value);
                        jsonObject.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            jsonObject.put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechatConfig.config.tip-2") +"！");
            logger.error(String.format("wechatConfig --> getConfig ==> getConfig failed!!!"), e);
        }

        // load WeChat users and departments if they are not cached yet
        if (WeChatUserFactory.WE_CHAT_DEPT_MAP.get("weChatDept") == null || WeChatUserFactory.WE_CHAT_USER_MAP.get("weChatUser") == null) {
            getUserInfo();
        }
        // Unlike POST /config, this runs even when the map had no usable entries or a write
        // failed.
        configSetService.setConfigInfo();
        return jsonObject.toString();
    }

    /**
     * Returns at once. userInfo.setUserInfo runs a single time, 1000 ms later, on a new
     * single-thread executor created for each call, so its thread is always named
     * WeChatUser-pool-0.
     */
    public void getUserInfo() {
        try {
            logger.info("start --------------> getUserInfo");
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("WeChatUser-pool-%d").build();
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, namedThreadFactory);
            scheduledThreadPoolExecutor.schedule(userInfo::setUserInfo, 1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.info("error --------------> getUserInfo");
        }
    }

    /**
     * Parses a JSON object string with fastjson into a raw HashMap; getConfigSet later turns each
     * value into a string with toString.
     */
    public static Map<String, Object> getStringToMap(String str) {
        HashMap hashMap = JSON.parseObject(str, HashMap.class);
        return hashMap;
    }


}
