/*
 * Hands out one lock object per key, created atomically by computeIfAbsent, so threads
 * synchronizing on the same key run one at a time. Entries stay for the life of the class.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个 key 一把锁（同一用户的消息依次处理）
 */
public class UserLockUtils {

    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    public static Object getLock(String key) {
        // A null key throws NullPointerException, as ConcurrentHashMap rejects nulls.
        return LOCKS.computeIfAbsent(key, k -> new Object());
    }
}
