/*
 * Obtains the access token from gettoken using sCorpID and secret and keeps it in static fields
 * until shortly before it expires. getToken is synchronized, so concurrent callers wait for a
 * single refresh. getJson is the shared GET helper for the API calls in this package and builds
 * each URL from the current weChatApiBaseUrl.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 企业微信 access_token（gettoken，用 sCorpID 与 secret 获取，过期前缓存）
 */
public class WeChatTokenUtil {

    private static final Logger log = Logger.getLogger(WeChatTokenUtil.class);

    private static String token;

    private static long expiresAt;

    public static synchronized String getToken() {
        // expiresAt starts at 0, so the first call always fetches.
        if (token != null && System.currentTimeMillis() < expiresAt) {
            return token;
        }
        JSONObject result = getJson("/cgi-bin/gettoken?corpid=" + PropertiesFileUtils.getValueByKey("sCorpID")
                + "&corpsecret=" + PropertiesFileUtils.getValueByKey("secret"));
        if (result == null || result.getIntValue("errcode") != 0) {
            log.error("gettoken failed: " + (result == null ? null : result.getString("errmsg")));
            // On failure the old token and expiry stay unchanged and null is returned.
            return null;
        }
        token = result.getString("access_token");
        // expires_in 7200 caches the token for 7140 seconds (expiresAt = now + 7,140,000 ms); a
        // missing expires_in gives -60 seconds, so every call fetches again.
        expiresAt = System.currentTimeMillis() + (result.getLongValue("expires_in") - 60) * 1000;
        return token;
    }

    /**
     * GET 企业微信接口（path 相对于配置 weChatApiBaseUrl），返回 json；请求失败时为 null
     */
    static JSONObject getJson(String path) {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(PropertiesFileUtils.getValueByKey("weChatApiBaseUrl") + path))) {
            return JSON.parseObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // The token and secret values are masked before logging, e.g.
            // "corpid=x&corpsecret=abc" is logged as "corpid=x&***".
            log.error("wechat api failed: " + path.replaceAll("access_token=[^&]*|corpsecret=[^&]*", "***"), e);
            return null;
        }
    }
}
