/*
 * Keeps EntityCache entries by key in one concurrent map, and lets callers add sub-entries to an
 * entry's map, read entries, check expiry and remove them. isTimeOut only reports expiry and
 * nothing here evicts, so a caller must clear or replace an expired entry itself.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存管理实现；所有实例共享同一份缓存
 */
public class CacheManagerImpl implements ICacheManager {

    private static final Map<String, EntityCache> CACHES = new ConcurrentHashMap<>();

    @Override
    public void putCache(String key, EntityCache cache) {
        CACHES.put(key, cache);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void putCacheByKey(String key, String subKey, Object value, Long timeOut, boolean refreshTime) {
        // computeIfAbsent creates a missing entry atomically, and the new entry is stamped with
        // the current time even when refreshTime is false.
        EntityCache cache = CACHES.computeIfAbsent(key, k -> new EntityCache(new HashMap<String, Object>(), timeOut, System.currentTimeMillis()));
        // Locking the entry makes concurrent writers take turns on its HashMap, which is not
        // thread-safe by itself.
        synchronized (cache) {
            // Data stored through putCache that is not a Map is replaced here, and that data is
            // lost.
            if (!(cache.getDatas() instanceof Map)) {
                cache.setDatas(new HashMap<String, Object>());
            }
            ((Map<String, Object>) cache.getDatas()).put(subKey, value);
            cache.setTimeOut(timeOut);
            if (refreshTime) {
                cache.setLastRefeshTime(System.currentTimeMillis());
            }
        }
    }

    @Override
    public EntityCache getCacheByKey(String key) {
        return CACHES.get(key);
    }

    /**
     * 没有该缓存，或距最后更新已超过超时时间（超时时间大于 0 时）
     */
    @Override
    public boolean isTimeOut(String key) {
        EntityCache cache = CACHES.get(key);
        // With timeOut 60000 and a last refresh at 1000, the entry expires exactly at 61000
        // because the check uses >=. A timeOut of 0 or less never expires while the entry exists.
        return cache == null || cache.getTimeOut() > 0 && System.currentTimeMillis() - cache.getLastRefeshTime() >= cache.getTimeOut();
    }

    @Override
    public void clearByKey(String key) {
        CACHES.remove(key);
    }

    public Set<String> getAllKeys() {
        return CACHES.keySet();
    }
}
