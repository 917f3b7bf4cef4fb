/*
 * Wraps an SLF4J logger for optional info messages and elapsed-time tracing, switched by one
 * static flag shared by all callers. Callers take a start value from a currentTimeMillis overload,
 * then pass it to a two-argument overload to log the time passed since.
 */
package com.prilano.plugin.teamBase.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsdLogger {

    private static final Logger log = LoggerFactory.getLogger(DsdLogger.class);
    private DsdLogger(){
    }
    /**
     * Off by default. info and the timing overloads other than currentTimeMillis1 do nothing until
     * setEnable(true) is called.
     */
    private static boolean ENABLE = false;

    public static void info(String s) {
        if(ENABLE) {
            log.info(s);
        }
    }

    public static void setEnable(boolean status) {
        ENABLE = status;
    }

    /**
     * 获取当前时间并打印
     * @param s 说明
     */
    public static Long currentTimeMillis(String s) {
        if(ENABLE) {
            long millis = System.currentTimeMillis();
            log.info(s + ", " + millis);
            return millis;
        } else {
            // Returns 0 instead of the time when disabled. A start value taken while disabled and
            // later passed to currentTimeMillis1 therefore logs the whole epoch time as elapsed.
            return 0L;
        }
    }

    /**
     * 获取当前时间和上一次时间的差值并打印
     * @param s 说明
     * @param lastTimeMillis 上一次时间
     * @return 当前时间
     */
    public static Long currentTimeMillis(String s, long lastTimeMillis) {
        if(ENABLE) {
            long millis = System.currentTimeMillis();
            long time = millis - lastTimeMillis;
            log.info(s + " Total: " + time);
            return millis;
        } else {
            return 0L;
        }
    }

    /**
     *
     * 无论能否打印日志都记录时间
     * 获取当前时间和上一次时间的差值并打印
     * @param s 说明
     * @param lastTimeMillis 上一次时间
     * @return 返回当前时间
     */
    public static Long currentTimeMillis1(String s, long lastTimeMillis) {
        // Ignores the flag: always logs and always returns the real time.
        long millis = System.currentTimeMillis();
        long time = millis - lastTimeMillis;
        log.info(s + " Total: " + time);
        return millis;

    }


    /**
     * 获取当前时间,不记录上一次时间的差值
     * @return 返回当前时间
     */
    public static Long currentTimeMillis() {
        if(ENABLE) {
            // Passes a null description, so the log line begins with "null, ".
            return DsdLogger.currentTimeMillis(null);
        } else {
            return 0L;
        }
    }
}
