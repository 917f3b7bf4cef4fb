/*
 * An in-memory cache for the whole process, keyed by string, where each entry can have its own
 * expiry. setCache takes seconds and passes milliseconds to CacheHolder. CacheHolder wraps each
 * value in a CacheBean together with its write time. Expiry is checked only when an entry is read:
 * an expired entry is then removed and reported as null. There is no background sweep, so expired
 * entries stay in memory until they are read again or removed.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.util.HashMap;
import java.util.Map;

/**
 *  本地缓存工具类
 */
public class CacheUtils {

    /**
     * Only static access; no instances.
     */
    private CacheUtils() {

    }

    private static class CacheConfig {

        /**
         * 是否不断清理超时缓存
         */
        static final boolean IS_CLEAR_EXPIRE = true;

    }


    private static class CacheBean {

        private Long timestamp;

        private Long expire;

        private Object value;


        public Long getTimestamp() {
            return timestamp;
        }

        public Long getExpire() {
            return expire;
        }

        public Object getValue() {
            return value;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }

        public void setExpire(Long expire) {
            this.expire = expire;
        }

        public void setValue(Object value) {
            this.value = value;

        }
    }


    private static class CacheHolder {

        /**
         * volatile applies to the field reference, not to the map's contents.
         */
        private volatile static Map<String, Object> resourceCache = new HashMap<>(134);


        private static Object doGet(String key) {

            Object object = resourceCache.getOrDefault(key, null);
            if (object == null) {
                return null;
            }
            CacheBean cacheBean = (CacheBean) object;
            Long expire = cacheBean.getExpire();
            // An expire of 0 or less means the entry never expires; e.g. setCache(k, v, 0L) stays
            // until it is removed.
            if (expire > 0L) {

                Long timestamp = cacheBean.getTimestamp();
                // Example: an entry stored at 1000 ms with expire 60000 returns null on a read at
                // 61001 ms, which is past 61000.
                if (System.currentTimeMillis() > timestamp + expire) {

                    /**
                     * 是否清理超时的缓存
                     */
                    if (CacheConfig.IS_CLEAR_EXPIRE) {
                        doRemove(key);
                    }
                    return null;
                }

            }
            // A null result cannot tell a missing, an expired and a null-valued entry apart.
            return cacheBean.getValue();
        }

        /**
         * @param expire    单位毫秒
         */
        static Object doSet(String key, Object cacheData, Long expire) {
            CacheBean cacheBean = new CacheBean();
            cacheBean.setTimestamp(System.currentTimeMillis());
            cacheBean.setExpire(expire);
            cacheBean.setValue(cacheData);
            // Returns the previous CacheBean wrapper or null, not the previous raw value.
            return resourceCache.put(key, cacheBean);

        }

        static Object doRemove(String key) {
            return resourceCache.remove(key);
        }


        static void doClear() {
            resourceCache.clear();
        }
    }


    /**
     * 获取缓存数据
     */
    public static Object getCache(String key) {

        return CacheHolder.doGet(key);
    }

    /**
     * 设置缓存
     *
     * @param expire    单位:秒
     */

    public static Object setCache(String key, Object cacheData, Long expire) {
        // Seconds become milliseconds here, e.g. 60 becomes 60000; expire must not be null because
        // it is unboxed.
        return CacheHolder.doSet(key, cacheData, expire * 1000);
    }


    /**
     * 删除缓存
     */
    public static Object removeCache(String key) {
        return CacheHolder.doRemove(key);
    }


    /**
     * 清空所有缓存
     */
    public static void clearCache() {
        CacheHolder.doClear();
    }


}
