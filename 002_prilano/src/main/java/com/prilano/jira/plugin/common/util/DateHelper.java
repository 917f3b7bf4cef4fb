/*
 * Converts between date texts, Joda dates and java.util.Date, with one fixed pattern for dates and
 * one for date-times. The two formatters are shared because Joda formatters are immutable and
 * thread-safe.
 */
package com.prilano.jira.plugin.common.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 日期工具: 日期为 yyyy-MM-dd, 日期时间为 yyyy-MM-dd HH:mm:ss
 */
public class DateHelper {

    private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public static LocalDate parseLocalDate(String date) {
        return DATE.parseLocalDate(date);
    }

    /**
     * 日期或日期时间文本, 只取日期部分
     */
    public static LocalDate toLocalDate(String date) {
        // Keeps the first ten characters, the length of yyyy-MM-dd, so a date-time text loses its
        // time; a null text throws at length().
        return parseLocalDate(date.length() > 10 ? date.substring(0, 10) : date);
    }

    public static DateTime toDateTime(String dateTime) {
        return DATE_TIME.parseDateTime(dateTime);
    }

    /**
     * 两个日期相差的天数
     */
    public static int differDays(Date start, Date end) {
        // Both instants become local dates in the default time zone, so the time of day is
        // ignored; the result is negative when end lies before start.
        return Days.daysBetween(new LocalDate(start), new LocalDate(end)).getDays();
    }

    public static String toString(Date date, String pattern) {
        return DateTimeFormat.forPattern(pattern).print(date.getTime());
    }
}
