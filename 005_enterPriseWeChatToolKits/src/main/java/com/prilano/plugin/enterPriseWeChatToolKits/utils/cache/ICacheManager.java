package com.prilano.plugin.enterPriseWeChatToolKits.utils.cache;

/**
 * 缓存管理
 */
public interface ICacheManager {

    void putCache(String key, EntityCache cache);

    /**
     * 在 key 的缓存数据（Map）中存入 subKey = value
     *
     * @param timeOut     超时时间，毫秒
     * @param refreshTime 是否刷新最后更新时间
     */
    void putCacheByKey(String key, String subKey, Object value, Long timeOut, boolean refreshTime);

    EntityCache getCacheByKey(String key);

    boolean isTimeOut(String key);

    void clearByKey(String key);
}
