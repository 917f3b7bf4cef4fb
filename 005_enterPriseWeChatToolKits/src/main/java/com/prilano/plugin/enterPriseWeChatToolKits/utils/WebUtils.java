/*
 * Collects helpers for web handlers: typed casts of loosely typed collections, fastjson parsing
 * and serialization, the current session and request body, XML tag lookup and a JSON POST. Most of
 * them log and return an empty value or null rather than throw.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.w3c.dom.NodeList;

/**
 * web 常用工具类
 */
public class WebUtils {

    private static final Logger log = Logger.getLogger(WebUtils.class);

    /**
     * Non-list input gives an empty list; an element of another type throws ClassCastException,
     * while null elements pass through.
     */
    public static <T> List<T> castList(Object obj, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (obj instanceof List<?>) {
            for (Object o : (List<?>) obj) {
                result.add(clazz.cast(o));
            }
        }
        return result;
    }

    /**
     * The same map, typed; null when obj is no map
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> castMap(Object obj, Class<T> clazz) {
        if (!(obj instanceof Map<?, ?>)) {
            return null;
        }
        ((Map<?, ?>) obj).values().forEach(clazz::cast);
        // Returns the very map it was given, not a copy.
        return (Map<String, T>) obj;
    }

    /**
     * json 本身是数组时取该数组，否则取 json 对象中 key 对应的数组
     */
    public static List<JSONObject> getJsonObjectByKey(String json, String key) {
        Object parsed = JSON.parse(json);
        JSONArray array = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray(key);
        // A missing key gives an empty list rather than null.
        return array == null ? new ArrayList<>() : array.toJavaList(JSONObject.class);
    }

    public static List<Map<String, Object>> getJsonObjectByKey(String json) {
        Object parsed = JSON.parse(json);
        List<Map<String, Object>> result = new ArrayList<>();
        if (parsed instanceof JSONArray) {
            ((JSONArray) parsed).forEach(o -> result.add(castMap(o, Object.class)));
        } else if (parsed instanceof JSONObject) {
            // A single object becomes a one-element list; any other parsed value, such as a bare
            // number, gives an empty list.
            result.add((JSONObject) parsed);
        }
        return result;
    }

    /**
     * 当前请求的 session
     */
    public static HttpSession getSession() {
        // Works only on a request thread, since currentRequestAttributes throws
        // IllegalStateException elsewhere; getSession creates a session if there is none.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
    }

    public static boolean notNull(String str) {
        // Whitespace-only text counts as empty, so "  " gives false.
        return str != null && !"".equals(str.trim());
    }

    public static String readBuffered(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = request.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so "a\nb" is read as "ab".
                sb.append(line);
            }
        } catch (IOException e) {
            log.error("readBuffered failed", e);
        }
        return sb.toString();
    }

    /**
     * 取 xml 中第一个 tag 节点的文本，没有时为空串
     */
    public static String resolvingXml(String xml, String tag) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Documents with a DOCTYPE are rejected, so their parse fails and "" is returned.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName(tag);
            // Matches the tag at any depth and takes the first in document order.
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
        } catch (Exception e) {
            log.error("resolvingXml failed", e);
            return "";
        }
    }

    /**
     * 以 json 为请求体 POST，返回响应内容
     */
    public static String sentPost(String url, String json) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            // The body is sent as application/json in UTF-8.
            post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = client.execute(post)) {
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error("sentPost failed", e);
            return null;
        }
    }

    public static String beanToJsonStr(Object bean) {
        return JSON.toJSONString(bean);
    }

    public static Map<String, Object> bean2map(Object bean) {
        // Round-trips through JSON text, so only the properties fastjson serializes appear, and
        // nested beans become maps.
        return JSON.parseObject(JSON.toJSONString(bean));
    }
}
