/*
 * Static helpers that turn second counts into hour, day-and-hour or hour-and-minute text, list and
 * filter calendar days, compare and convert Joda dates, and parse duration strings through Jira.
 * Durations come in as seconds and go out as formatted strings or doubles. Date ranges pass
 * isDurationValid before listDates walks them one day at a time, and filterWeekend can then drop
 * Saturdays and Sundays. No state is kept, so the methods can be called in any order; toSeconds
 * needs Jira's component registry when it is called.
 */
package com.prilano.plugin.teamBase.util;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.JiraDurationUtils;
import com.google.common.collect.Lists;
import com.prilano.jira.plugin.common.util.DateHelper;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FineTimeHelper {
    private static final Logger log = LoggerFactory.getLogger(FineTimeHelper.class);

    /**
     * 把秒变成小时，seconds单位为秒
     * 
     * @param seconds
     *            秒
     * @return 返回格式为：包含小时和分钟，可能为3h 20m，可能为1h，可能为4m
     */
    public static String toHmStr(Long seconds) {
        // Null and zero both give "0h", so callers never get an empty string here. A negative
        // value is formatted from its absolute value and gets a minus sign at the end.
        if (null == seconds || seconds == 0) {
            return "0h";
        }
        boolean negativeDuration = false;
        // seconds如果为负数，先换算为正数进行换算，最后在换成负数
        if (seconds < 0) {
            negativeDuration = true;
            seconds = Math.abs(seconds);
        }

        // Despite its name, minutes holds the leftover seconds below a full hour, and hours holds
        // the whole-hour part, still in seconds. Example: 12000 gives minutes 1200 and hours
        // 10800, which print as "3h" and then " 20m", giving "3h 20m".
        long minutes = seconds % 3600;
        long hours = seconds - minutes;
        StringBuilder durationString = new StringBuilder();
        if (hours > 0) {
            durationString.append(hours / 3600).append("h");
        }
        if (minutes > 0) {
            if (hours > 0) {
                durationString.append(" ");
            }

            // Leftover seconds are rounded to the nearest minute, not truncated, so 90 leftover
            // seconds show as "2m".
            durationString.append(Math.round(minutes / 60.0)).append("m");
        }

        if (negativeDuration) {
            // The sign is put in front only after the text is built, so -12000 gives "-3h 20m".
            durationString.insert(0, "-");
        }
        return durationString.toString();
    }

    /**
	 * 将秒转化为天小时格式（一天为24小时）
	 * @param seconds
	 * @return
	 */
	public static String toDhStr(Long seconds) {
		// Uses 24-hour days, so 90000 seconds gives "1d 1h".
		return toDhStr(seconds,24);
	}

	/**
	 * 将秒转化为天小时格式（一天为暨定义的小时数）
	 *
	 * @param seconds
	 * @return
	 */
	public static String toDhStr(Long seconds, Integer hoursPerDay) {
		// A null or zero value in either argument returns "0h" early. The zero check on
		// hoursPerDay also keeps the divisions below from dividing by zero.
		if (Objects.isNull(seconds) || seconds.equals(0L) || Objects.isNull(hoursPerDay) || hoursPerDay.equals(0))
			return "0h";

		boolean isNegative = false;
		if (seconds < 0) {
			seconds = Math.abs(seconds);
			isNegative = true;
		}

		// Seconds are split into whole days and whole hours, and any remainder under an hour is
		// dropped. Example with 8-hour days: 100800 seconds makes daySeconds 28800, days 3,
		// remainder 14400 and hours 4, giving "3d 4h".
		int hourSeconds = 60 * 60;
		int daySeconds = hourSeconds * hoursPerDay;

		long days = seconds / daySeconds;
		long hours = (seconds % daySeconds) / hourSeconds;

		StringBuilder sb = new StringBuilder();
		if(days > 0){
            sb.append(days).append("d");
        }
		if(hours > 0){
            if (sb.length() > 0) {
                sb.append(" ").append(hours).append("h");
            } else
                sb.append(hours).append("h");
        }
		// Reached when the value is under one hour, e.g. 1800 seconds. It returns "0h" before the
		// sign is applied, so small negative values also give "0h".
		if(sb.length() == 0){
			return "0h";
		}
		if (isNegative) {
            sb.insert(0, '-');
        }
		return sb.toString();
	}
    
	/**
	 * 根据指定小数位数将单位为秒的数字转化为以小时为单位的小数
	 * 
	 * @param seconds
	 *          单位为秒的数字（秒）
	 * @return 返回小时数，小时为单位（小时）
	 */
    public static Double toHour(Long seconds) {
        // Divides by 3600 and passes the result through FineNumberHelper.set2Scale. A null seconds
        // throws NullPointerException when it is unboxed.
        return FineNumberHelper.set2Scale(((double) seconds) / 3600);
    }

    /**
     * 将单位为秒的数字转化为以小时为单位并保留两位小数的字符串
     *
     * @param seconds
     *            单位为秒的数字（秒）
     * @return 返回以小时为单位的字符串，（小时）
     */
    public static String toHourStr(Long seconds) {
        // With "#.##" at most two decimals appear and trailing zeros are dropped, so 5400 seconds
        // gives "1.5" and 7200 gives "2".
        return toHourStr(seconds, "#.##");
    }

    /**
     * 将单位为秒的数字转化为以小时为单位并保留两一位小数的字符串
     * 
     * @param seconds
     * @return
     */
    public static String toHourStrForOne(Long seconds) {
        return toHourStr(seconds, "#.#");
    }

    /**
     * 将单位为秒的数字根据小数保留格式转化为以小时为单位字符串
     * 
     * @param seconds
     * @param pattern
     *            java默认的pattern格式
     * @return
     */
    public static String toHourStr(Long seconds, String pattern) {
        // DecimalFormat uses the default locale's symbols, so the decimal separator may not be a
        // dot. The value has already passed through set2Scale before the pattern applies its own
        // rounding.
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(FineNumberHelper.set2Scale(((double) seconds) / 3600));
    }

    /**
     * 将单位为秒的数字根据小数保留格式转化为以小时为单位字符串
     *
     * @param hourStr
     * @param pattern
     *            java默认的pattern格式
     * @return
     */
    public static String toHourStr(Double hourStr, String pattern) {
        // Unlike the Long overload, the value is formatted as given, without set2Scale; the
        // parameter already holds hours despite its name.
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(hourStr);
    }

    /**
     * 将指定起始时间段内（包括头和尾）的所有天，以{@link LocalDate}形式存放在list中返回
     *
     * @param start
     *            开始日期，必须在结束日期之前
     * @param end
     *            结束日期，必须在开始之后
     * @return 返回日期列表，如参数不正确，可能返回空列表
     */
    public static List<LocalDate> listDates(LocalDate start, LocalDate end) {
        return listDates(Pair.of(start, end));
    }

    /**
     * 将指定起始时间段内（包括头和尾）的所有天，以{@link LocalDate}形式存放在list中返回
     * 
     * @param start
     *            开始日期，必须在结束日期之前
     * @param end
     *            结束日期，必须在开始之后
     * @return 返回日期列表，如参数不正确，可能返回空列表
     */
    public static List<LocalDate> listDates(Date start, Date end) {
        // Each Date becomes a Joda LocalDate in the default time zone, so the time of day is
        // dropped before the range is listed.
        return listDates(new LocalDate(start), new LocalDate(end));
    }

    /**
     * 将指定起始时间段内（包括头和尾）的所有天，以{@link LocalDate}形式存放在list中返回
     * 
     * @param startDate
     *            开始日期，必须在结束日期之前
     * @param endDate
     *            结束日期，必须在开始之后
     * @return 返回日期列表，如参数不正确，可能返回空列表
     */
    public static List<LocalDate> listDates(String startDate, String endDate) {
        // Parsing is left to DateHelper.parseLocalDate. The parsed dates then go through the same
        // range check and walk as the other overloads.
        return listDates(DateHelper.parseLocalDate(startDate), DateHelper.parseLocalDate(endDate));
    }

    /**
     * 将指定起始时间段内（包括头和尾）的所有天，以{@link LocalDate}形式存放在list中返回
     *
     * @param startDate
     *            开始日期，必须在结束日期之前
     * @param endDate
     *            结束日期，必须在开始之后
     * @return 返回日期列表，如参数不正确，可能返回空列表
     */
    public static List<LocalDate> listDatesWithoutWeekend(String startDate, String endDate) {
        // Lists the full range first and then removes Saturdays and Sundays, so a range covering
        // only a weekend gives an empty list.
        return filterWeekend(listDates(startDate, endDate));
    }

    /**
     * 将指定时间段内（包括头和尾）的所有天，以{@link LocalDate}形式存放在list中返回
     * 
     * @param duration
     *            左为开始日期，必须在右之前，右为结束日期
     * @return 返回日期列表，如参数不正确，可能返回空列表
     */
    public static List<LocalDate> listDates(Pair<LocalDate, LocalDate> duration) {
        // An invalid range returns a new, empty, mutable list rather than null, so callers can
        // iterate over it or add to it without a null check.
        if (!isDurationValid(duration)) {
            return Lists.newArrayList();
        }

        LocalDate current = duration.getLeft();
        LocalDate until = duration.getRight();
        ArrayList<LocalDate> days = Lists.newArrayList();

        // Both ends are included. Equal start and end give a one-element list, and a range from a
        // Monday to the next Sunday gives 7 dates.
        while (!current.isAfter(until)) {
            days.add(current);
            current = current.plusDays(1);
        }

        return days;
    }

    /**
     * 检查pair不能为空，左日期和右日期都不能为空，左日期必须在右日期或相同之前
     * 
     * @param duration
     *            指定起始时间段
     * @return true 参数正确
     */
    public static boolean isDurationValid(Pair<LocalDate, LocalDate> duration) {
        // Equal dates count as valid. Only a null pair, a null side, or a start after the end
        // fails.
        return duration != null && duration.getLeft() != null && duration.getRight() != null
                && !duration.getLeft().isAfter(duration.getRight());
    }

    /**
     * 把workloadPerDay转化为秒，个人建议在使用时，一定要指定单位，如果没有指定单位，则默认是h（小时）
     *
     * @param workloadPerDay
     *            如 1h, 1 h 这种格式，如果是纯数字如8则会在其后面加'h'，然后进行转换
     * @return 返回单位为秒的数字，如果workloadPerDay是非法的，则抛出RuntimeException
     */
    public static Long toSeconds(final String workloadPerDay) {
        try {
            String localWorkloadPerDay = workloadPerDay;
            // Only a string of bare digits gets the hour unit, so "8" becomes "8h". Values such as
            // "1.5" or "8 h" are passed on unchanged, and null or empty text is not treated as
            // digits.
            if (NumberUtils.isDigits(localWorkloadPerDay)) {
                localWorkloadPerDay += "h";
            }
            JiraDurationUtils jiraDurationUtils = ComponentAccessor.getJiraDurationUtils();
            // Jira parses the text with English unit names whatever the user's locale, and the
            // result is returned as a number of seconds.
            return jiraDurationUtils.parseDuration(localWorkloadPerDay, Locale.ENGLISH);
        } catch (InvalidDurationException e) {
            log.error("An invalid duration, this should never happen.", e);
            // The checked parse exception is logged and rethrown unchecked with a translated
            // message. Callers need no throws clause, but they must expect a RuntimeException on
            // bad input.
            throw new RuntimeException(DsdHelper.i18n("com.prilano.plugin.dsfinetimesheet.errMsg.toSeconds"));
        }
    }

    /**
     * 共有四种情况：
     * <ul>
     *     <li>date1为null，返回date2</li>
     *     <li>date2为null，返回date1</li>
     *     <li>date1和date2相等，返回date1</li>
     *     <li>date1在date2之前，返回date1</li>
     * </ul>
     *
     * @param date1
     * @param date2
     * @return
     */
    public static LocalDate getEarlierDate(LocalDate date1, LocalDate date2){
        // Null is treated as absent: one null returns the other date, and two nulls return null.
        if (date1 == null)
            return date2;
        if (date2 == null)
            return date1;
        if (date1.isEqual(date2))
            return date1;
        return date1.isBefore(date2) ? date1 : date2;
    }

    /**
     * 共有四种情况：
     * <ul>
     *     <li>date1为null，返回date2</li>
     *     <li>date2为null，返回date1</li>
     *     <li>date1和date2相等，返回date1</li>
     *     <li>date1在date2之后，返回date1</li>
     * </ul>
     *
     * @param date1
     * @param date2
     * @return
     */
    public static LocalDate getLaterDate(LocalDate date1, LocalDate date2){
        // Mirrors getEarlierDate but picks the later date; with both dates null the result is
        // null.
        if (date1 == null)
            return date2;
        if (date2 == null)
            return date1;
        if (date1.isEqual(date2))
            return date1;
        return date1.isAfter(date2) ? date1 : date2;
    }

    public static Timestamp toTimestamp(String date){
        // DateHelper.toLocalDate parses the text, and LocalDate.toDate gives midnight of that day
        // in the default time zone, which becomes the Timestamp.
        return new Timestamp(DateHelper.toLocalDate(date).toDate().getTime());
    }

    public static LocalDateTime currentDayLastSecond(LocalDateTime localDateTime){
        // Drops the time, moves to the start of the next day and steps back one second, giving
        // 23:59:59 of the same day. For example, 10:15 on a date becomes 23:59:59 of that date.
        // The start of day is taken in the default time zone.
        return localDateTime.toLocalDate().toDateTimeAtStartOfDay().plusDays(1).minusSeconds(1).toLocalDateTime();
    }

    public static LocalDateTime currentDayLastSecond(LocalDate localDate){
        // Same calculation, starting directly from a date.
        return localDate.toDateTimeAtStartOfDay().plusDays(1).minusSeconds(1).toLocalDateTime();
    }

    /**
     *本地时间转换为Date
     * @param date
     * @return
     */
    public static Date str2Date(String date){
        // Null or empty input returns null instead of failing.
        if (StringUtils.isEmpty(date))
            return null;
        // A ten-character string is parsed as a date alone, giving midnight. Any other length is
        // parsed by DateHelper.toDateTime as a date with a time.
        if (date.length() == 10){
            return DateHelper.parseLocalDate(date).toDate();
        }else{
            return DateHelper.toDateTime(date).toDate();
        }
    }

    /**
     * 星期六和星期日是周末,
     * @param localDate
     * @return
     */
    public static boolean isWeekend(LocalDate localDate){
        // Joda numbers the days ISO-style from Monday as 1 to Sunday as 7, so only 6 and 7 match.
        int dayOfWeek = localDate.getDayOfWeek();
        return dayOfWeek == DateTimeConstants.SATURDAY || dayOfWeek == DateTimeConstants.SUNDAY;
    }
    /**
     * 星期日为周末
     * @param localDate
     * @return
     */
    public static boolean isSunday(LocalDate localDate){
        int dayOfWeek = localDate.getDayOfWeek();
        return dayOfWeek == DateTimeConstants.SUNDAY;
    }

    /**
     * 根据数据库暨定义周末是否为周末
     *
     * @param localDate
     * @param holidays
     * @return
     */
    public static boolean isCustomize(LocalDate localDate,List<Integer> holidays){
        int dayOfWeek = localDate.getDayOfWeek();
        // holidays must hold the same ISO day numbers, e.g. [6, 7] for Saturday and Sunday, and
        // must not be null.
        return holidays.contains(dayOfWeek);
    }
    /**
     * 计划开始日期和结束日期是否是周末
     * @return
     */
    public static boolean isWeekendPlan(LocalDate planStart, LocalDate planEnd){
        // True only when both plan ends fall on a Saturday or Sunday and DateHelper.differDays
        // between them is below 3.
        return DateHelper.differDays(planStart.toDate(),planEnd.toDate()) < 3 && isWeekend(planStart) && isWeekend(planEnd);

    }

    public static String currentDateTime(){
        return currentDateTime("yyyy-MM-dd HH:mm:ss");
    }

    public static String currentDateTime(String pattern){
        // Formats the current local time in the default time zone through DateHelper, using the
        // given pattern.
        return DateHelper.toString(LocalDateTime.now().toDate(),pattern);
    }

    public static List<LocalDate> filterWeekend(List<LocalDate> dateList){
        // Returns a new list and leaves the input list unchanged.
        return dateList.stream().filter(date -> !isWeekend(date)).collect(Collectors.toList());
    }

    public static String hourToSecond(Integer hour){
        // Multiplies in Integer arithmetic and returns the seconds as text, e.g. 8 gives "28800".
        // A null hour throws NullPointerException when it is unboxed.
        Integer second = hour * 60 * 60;
        return String.valueOf(second);
    }
}
