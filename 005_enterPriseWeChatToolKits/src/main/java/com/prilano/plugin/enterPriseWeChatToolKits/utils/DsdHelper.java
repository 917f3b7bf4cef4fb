/*
 * Static helpers that split comma-separated ids, prefix log text with the current time, build a
 * GET query string from a map, and derive the application's base URL. The methods do not call one
 * another. The date formatter is shared by both nowTime overloads. localPathUrl reads its settings
 * through PropertiesFileUtils on every call.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class DsdHelper {

    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static List<String> toList(String ids) {
        return toStringList(ids, ",");
    }

    /**
     * split treats spiltStr as a regular expression and drops trailing empty pieces, so "a,,b,"
     * gives ["a", "", "b"]. Null or empty input gives a new empty list rather than a list holding
     * one empty string.
     */
    private static List<String> toStringList(String ids, String spiltStr) {
        if (ids == null || ids.length() == 0) return Lists.newArrayList();
        return Arrays.stream(ids.split(spiltStr)).map(e -> String.valueOf(e)).collect(Collectors.toList());
    }

    public static String nowTime() {

        // The spacer and dash go after the "yyyy-MM-dd HH:mm:ss" timestamp so the caller's text
        // can follow.
        return sdf.format(new Date()) + "    ---      ";

    }

    public static String nowTime(Object o) {

        return sdf.format(new Date()) + "    ---      " + o.toString();

    }

    /**
     * 拼接URL与参数为Get请求URL
     *
     * @param baseUrl url
     * @param source  参数map
     * @return 完整URL
     */
    public static String asUrlParams(String baseUrl, Map<String, Object> source) {
        // A null or empty map returns "" rather than baseUrl. Entries with null keys are dropped,
        // and null values become "null" through String.valueOf. Pairs follow HashMap order, so
        // {"a": 1} gives "base?a=1", but two keys may come out in either order.
        if (Objects.nonNull(source) && source.size() > 0) {
            Map<String, String> tmp = Maps.newHashMap();
            source.forEach((k, v) -> {
                if (k != null) {
                    tmp.put(k, String.valueOf(v));
                }
            });
            return String.format("%s?%s", baseUrl, Joiner.on("&").useForNull("").withKeyValueSeparator("=").join(tmp));
        }
        return "";
    }

    public static String localPathUrl(HttpServletRequest request,String scheme){
        String  scheme_new= PropertiesFileUtils.getValueByKey("scheme");
        String url;
        String indexUrl = PropertiesFileUtils.getValueByKey("indexUrl");
        if (StringUtils.isNotEmpty(indexUrl)){
            url=indexUrl + request.getContextPath();
        }else {
             url =scheme_new + "://" +
                    request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        }
        return url;
    }
}
