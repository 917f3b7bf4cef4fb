/*
 * Keeps values in one static two-level map, keyed first by key1 and then by key2, shared by every
 * caller in the class loader. saveCache creates the inner map on first use and overwrites
 * duplicates; getCache returns null for any miss.
 */
package com.prilano.plugin.DueDateReminder.utils;

import java.util.HashMap;
import java.util.Map;

public class CacheHelper {

    private static final Map<String, Map<String, Object>> cacheMap = new HashMap<>();

    public static void saveCache(String key1, String key2, Object value) {
        Map<String, Object> map = cacheMap.get(key1);
        if (map == null) {
            Map<String, Object> newMap = new HashMap<>();
            newMap.put(key2, value);
            cacheMap.put(key1, newMap);
        } else {
            map.put(key2, value);
        }
    }

    public static Object getCache(String key1, String key2) {
        Map<String, Object> map = cacheMap.get(key1);
        if (map == null) {
            return null;
        }
        return map.get(key2);
    }

}
