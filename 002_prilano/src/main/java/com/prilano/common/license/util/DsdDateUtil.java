/*
 * Parses licence date text in either of two fixed patterns and formats dates with a given pattern.
 * A new SimpleDateFormat is made on each call, since that class is not thread-safe.
 */
package com.prilano.common.license.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 许可证日期工具: 解析和格式化许可证里的日期文本
 */
public class DsdDateUtil {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * @param date yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd 格式的日期
     */
    public static Date parseDate(String date) {
        // The date-time pattern goes first: parse(String) need not consume the whole text, so the
        // date-only pattern would also accept a date-time text and drop its time.
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Non-lenient, so an out-of-range field such as month 13 fails instead of rolling
                // over.
                format.setLenient(false);
                return format.parse(date);
            } catch (ParseException ignored) {
                // 尝试下一个格式
            }
        }
        throw new IllegalArgumentException("日期格式错误: " + date);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
