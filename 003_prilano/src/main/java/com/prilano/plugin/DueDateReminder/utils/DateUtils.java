/*
 * Static calendar helpers that expand, measure and filter day ranges, mostly returning days as
 * yyyy-MM-dd strings computed with Calendar in the JVM default time zone. Week logic numbers days
 * Monday 1 to Sunday 7; getFromToDate finds a week's Monday or Sunday, the week-interval methods
 * pass those bounds to getDates, and getDates expands them into one string per day. The getFuture*
 * methods build recurring dates by day, weekday or day-of-month, with skipped intervals. They
 * split results into past and future against the current clock and cap both parts at maxCount.
 * Each call makes its own Calendar and formatter unless the caller passes a SimpleDateFormat, so
 * calls share no state but the logger.
 */
package com.prilano.plugin.DueDateReminder.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.log4j.Logger;

public class DateUtils {

    /**
     * Written to only by parseDate, when building or running its formatters throws.
     */
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /**
     * Maps comma-separated weekday numbers (1 Monday to 7 Sunday) to English three-letter codes,
     * keeping input order and duplicates; "1,3,7" gives "MON,WED,SUN". Tokens are not trimmed, so
     * " 3" and "8" are dropped, and an empty string yields "".
     */
    public static String weekNumberToWeekString(String weekNumber) {
        String[] weekNumberSplit = weekNumber.split(",");
        List<String> weekList = new ArrayList<>();
        for (String week : weekNumberSplit) {
            switch (week) {
                case "1":
                    weekList.add("MON");
                    break;
                case "2":
                    weekList.add("TUE");
                    break;
                case "3":
                    weekList.add("WED");
                    break;
                case "4":
                    weekList.add("THU");
                    break;
                case "5":
                    weekList.add("FRI");
                    break;
                case "6":
                    weekList.add("SAT");
                    break;
                case "7":
                    weekList.add("SUN");
                    break;
                default:
                    break;
            }
        }
        return StringUtils.join(weekList, ",");
    }

    /**
     * 获取两个日期之间的所有日期集合
     *
     * @param startDate 开始时间
     * @param endDate   结束日期
     * @return
     * @throws ParseException
     */
    public static List<String> getDates(String startDate, String endDate) throws ParseException {
        // Both bounds are inclusive and parsed leniently as yyyy-MM-dd; an end three days after
        // the start gives four entries, and a start after the end gives an empty list.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<String> list = new ArrayList<>();
        Date dateStart = sdf.parse(startDate);
        Date dateEnd = sdf.parse(endDate);
        Calendar cd = Calendar.getInstance();
        // 循环添加日期，到截止日期
        for (Date date = dateStart; date.getTime() <= dateEnd.getTime(); date = cd.getTime()) {
            list.add(sdf.format(date));
            // Each step resets the calendar to the current day and adds one DATE, so month and
            // year rollovers come from Calendar rather than from millisecond arithmetic.
            cd.setTime(date);
            cd.add(Calendar.DATE, 1);
        }
        return list;
    }


    /**
     * 获取两个日期之间的所有日期集合
     *
     * @param startDate 开始时间
     * @param endDate   结束日期
     * @return
     * @throws ParseException
     */
    public static List<String> getDates(Date startDate, Date endDate) throws ParseException {
        // Same inclusive expansion as the String overload, output always in yyyy-MM-dd whatever
        // the inputs' time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The format/parse round trip moves both bounds to midnight; without it a start at 18:00
        // and an end at 09:00 the next day would stop after the first day, because start plus one
        // day (18:00) is later than the end.
        startDate = sdf.parse(sdf.format(startDate));
        endDate = sdf.parse(sdf.format(endDate));
        List<String> list = new ArrayList<String>();
        Calendar cd = Calendar.getInstance();
        // 循环添加日期，到截止日期
        for (; startDate.getTime() <= endDate.getTime(); startDate = cd.getTime()) {
            list.add(sdf.format(startDate));
            cd.setTime(startDate);
            cd.add(Calendar.DATE, 1);
        }
        return list;
    }

    /**
     * 根据时间获取所在周或之前某周的开始时间（周一）或结束时间（周日）
     *
     * @param sdf
     * @param date     传入时间
     * @param weeks    查几周  1 当前周
     * @param mode     (0开始，1结束)
     * @param forCount 向前偏移的周数  0 当前
     * @return
     */
    public static String getFromToDate(SimpleDateFormat sdf, Date date, int weeks, int mode, int forCount) {
        // With mode 0 it returns the Monday that lies weeks-1+forCount weeks before the date's own
        // week. With any other mode it returns the Sunday of the week forCount weeks back, and
        // weeks is ignored. The time of day is kept but usually dropped by the sdf pattern.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7; subtracting one and turning 0 into 7 gives
        // Monday 1 to Sunday 7.
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayWeek == 0) {
            dayWeek = 7;
        }
        // 到本周一或本周日的偏移天数
        int i = 0 == mode ? 1 - dayWeek : 7 - dayWeek;
        // 结束时间 1 的话查到上周末
        int j = 0 == mode ? i - ((weeks - 1) + forCount) * 7 : i - (forCount) * 7;
        // Example for a Wednesday (dayWeek 3), weeks 2, forCount 0: mode 0 gives i = -2 and j = -2
        // - 7 = -9, the previous week's Monday; mode 1 gives i = j = 4, this week's Sunday.
        calendar.add(Calendar.DATE, j);
        return sdf.format(calendar.getTime());
    }

    /**
     * 参数为1 显示本周 参数为2  显示上周至本周
     *
     * @param Num  几周
     * @param date 时间
     * @return
     * @throws ParseException
     */
    public static List<String> getNWeekTimeInterval(int Num, Date date) throws ParseException {
        // Num 1 yields the seven days Monday to Sunday of the date's week, and Num 2 yields
        // fourteen days starting the previous Monday. Num 0 or less puts the start after the end,
        // so the list is empty.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String beginDate = getFromToDate(sdf, date, Num, 0, 0);
        String endDate = getFromToDate(sdf, date, Num, 1, 0);
        List<String> dates = getDates(beginDate, endDate);
        return dates;
    }

    /**
     * 参数为1 显示本周 参数为2  显示上周至本周
     *
     * @param Num  几周
     * @param date 时间
     * @return
     * @throws ParseException
     */
    public static List<String> getNWeekTimeInterval(int Num, Date date, SimpleDateFormat sdf) throws ParseException {
        // The bounds go through the caller's pattern and back, so sdf must parse its own output;
        // the returned days are still yyyy-MM-dd because getDates(Date, Date) formats them.
        String beginDate = getFromToDate(sdf, date, Num, 0, 0);
        String endDate = getFromToDate(sdf, date, Num, 1, 0);
        List<String> dates = getDates(sdf.parse(beginDate), sdf.parse(endDate));
        return dates;
    }


    /**
     * 获取N周前的时间
     *
     * @param Num
     * @return
     */
    public static String getNWeekTimeStart(int Num, SimpleDateFormat sdf) {
        // Uses the current clock and forCount 1, so Num 1 gives last week's Monday and Num 2 the
        // Monday before that.
        String beginDate = getFromToDate(sdf, new Date(), Num, 0, 1);
        return beginDate;
    }

    /**
     * 获取N周前的周一至传入日期的所有日期
     *
     * @param Num  几周
     * @param date 时间
     * @return
     * @throws ParseException
     */
    public static List<String> getNWeekTimeIntervalTwo(int Num, Date date) throws ParseException {
        // Runs from the Monday Num weeks before the date's week up to the date itself; for a
        // Wednesday and Num 1 that is the previous week's seven days plus Monday to Wednesday, ten
        // entries.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 下标从1开始
        String beginDate = getFromToDate(sdf, date, Num, 0, 1);
        String endDate = sdf.format(date);
        List<String> dates = getDates(beginDate, endDate);
        return dates;
    }

    /**
     * 获取N月之前的所有日期
     *
     * @param monthCount
     * @param date
     * @return
     * @throws ParseException
     */
    public static List<String> getMonthInterval(int monthCount, Date date) throws ParseException {
        // Goes back monthCount months, then to day 1, and lists every day through the date
        // inclusive; monthCount 0 gives the current month up to the date.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(date);
        startCalendar.add(Calendar.MONTH, -monthCount);
        int minimum = startCalendar.getActualMinimum(Calendar.DAY_OF_MONTH);
        // The day is set only after the month is subtracted. Calendar.add clamps a 31st to the
        // target month's length, and this then moves it to day 1.
        startCalendar.set(Calendar.DATE, minimum);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date);
        // Passing Date objects lets getDates truncate both ends to midnight, so any time of day on
        // the date still includes its last day.
        return DateUtils.getDates(startCalendar.getTime(), endCalendar.getTime());
    }

    /**
     * 获取N周前的所有日期
     *
     * @param Num
     * @param date
     * @return
     */
    public static List<String> getNWeeksAgoDates(int Num, Date date) {
        // Finds the Monday Num weeks before the date's week and returns that week Monday to
        // Sunday; Num 1 gives the previous week's seven days.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String startTime = getFromToDate(sdf, date, Num, 0, 1);
        List<String> dates;
        try {
            // startTime was produced by the same formatter, so parsing it back gives that Monday
            // at midnight; on a ParseException an empty list is returned.
            dates = getNWeekTimeInterval(1, sdf.parse(startTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return dates;
    }


    /**
     * 获取日期是星期几（1 周一 ... 7 周日），解析失败时按当前日期计算
     *
     * @param datetime
     * @return
     */
    public static Integer dateToWeek(String datetime) {

        // Returns 1 for Monday through 7 for Sunday. If the string does not parse, the calendar
        // keeps the current time and today's weekday is returned.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

        // 获得一个日历
        Calendar cal = Calendar.getInstance();
        Date datet = null;
        try {
            datet = f.parse(datetime);
            cal.setTime(datet);
        } catch (ParseException e1) {
        }

        // 指示一个星期中的某天。
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        // Index 0 is Sunday and maps to 7; indexes 1 to 6 (Monday to Saturday) map to themselves.
        Integer[] weekDays = {7, 1, 2, 3, 4, 5, 6};
        return weekDays[w];
    }


    /**
     * 根据日期获取对应月 传入日期返回当前月月初、月末日期
     *
     * @param date
     * @return
     */
    public static MutablePair<Date, Date> getStartDateAndEndDate(Date date) {
        // Both Dates keep the input's time of day. The end day comes from getActualMaximum, so it
        // is 28 to 31 depending on the month and leap year.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(date);
        startCalendar.set(Calendar.DATE, 1);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date);
        endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new MutablePair<>(startCalendar.getTime(), endCalendar.getTime());
    }


    /**
     * 删除晚于截止日期的日期
     *
     * @param nWeekTimeInterval 日期list
     * @param endDate           截止日期
     * @return
     * @throws ParseException
     */
    public static List<String> dateEliminate(List<String> nWeekTimeInterval, Date endDate) throws ParseException {
        // Filters the given list in place through its iterator and returns that same list, so the
        // list must support removal.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 遍历删除晚于截止日期的日期
        for (Iterator<String> iterator = nWeekTimeInterval.iterator(); iterator.hasNext(); ) {
            String dateString = iterator.next();
            Date date = sdf.parse(dateString);
            // Entries are parsed at midnight, so the entry for endDate's own day is kept because
            // midnight is not after endDate. A ParseException partway leaves the removals already
            // made in place.
            if (date.after(endDate)) {
                iterator.remove();
            }
        }
        return nWeekTimeInterval;
    }

    /**
     * 解析日期
     *
     * @param inputDate
     * @param format 格式
     * @return
     */
    public static Date parseDate(String inputDate, String format) {
        // A null or blank pattern returns null before any parsing.
        if (format == null || StringUtils.isEmpty(format.trim())) {
            return null;
        }
        // The input must have exactly as many characters as the pattern; with yyyy-MM-dd only
        // ten-character strings are tried, so single-digit month or day fields are rejected here.
        if (inputDate.length() != format.length()) {
            return null;
        }
        Date date = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
            SimpleDateFormat dfEn = new SimpleDateFormat(format, Locale.ENGLISH);
            SimpleDateFormat dfZH = new SimpleDateFormat(format, Locale.CHINESE);
            // Lenient mode is off for all three formatters, so out-of-range fields such as month
            // 13 make parse return null instead of rolling over. They run in the order English,
            // English, Chinese on one shared ParsePosition, and the first non-null result is
            // returned.
            ParsePosition pos = new ParsePosition(0);
            df.setLenient(false);
            date = df.parse(inputDate, pos);
            dfEn.setLenient(false);
            Date dateEn = dfEn.parse(inputDate, pos);
            dfZH.setLenient(false);
            Date dateZh = dfZH.parse(inputDate, pos);
            if (date != null) {
                return date;
            }
            if (dateEn != null) {
                return dateEn;
            }
            if (dateZh != null) {
                return dateZh;
            }
        } catch (Exception e) {
            // An invalid pattern throws from the SimpleDateFormat constructor; it is logged and
            // printed here, and the method falls through to return null.
            LOGGER.error("解析日期错误..");
            System.out.println("解析日期错误。。");
        }
        return null;
    }

    /**
     * 日期转字符串
     *
     * @param format 解析日期格式
     * @return
     */
    public static String dateParseString(String format) {
        // Formats the current time, not a passed date. The value read for the language key selects
        // the locale: "zh" gives Chinese, "ja" gives Japanese, and anything else English. The
        // locale matters for name fields such as MMM or EEE.
        String i18nText = DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.language");
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.ENGLISH);
            if("zh".equals(i18nText)) {
                sdf = new SimpleDateFormat(format, Locale.CHINESE);
            } else if("ja".equals(i18nText)) {
                sdf = new SimpleDateFormat(format, Locale.JAPANESE);
            }
            return sdf.format(new Date());
        } catch (Exception e) {
            // An invalid pattern throws IllegalArgumentException, which lands here, so null is
            // returned.
            System.out.println("解析日期错误。。");
        }
        return null;
    }

    /**
     * 判断java.text格式是否包含年月日
     *
     * @param dateFormat
     * @return
     */
    public static boolean isIncludeYMD(String dateFormat) {
        // A case-sensitive substring test: "yyyy-MM-dd HH:mm" passes, while "yy/MM/dd" fails and
        // so does lowercase "mm", which is minutes. A null or empty string returns false.
        boolean isYMD = false;
        if (StringUtils.isNotEmpty(dateFormat)) {
            boolean yyyy = dateFormat.contains("yyyy");
            boolean mm = dateFormat.contains("MM");
            boolean dd = dateFormat.contains("dd");
            if (yyyy && mm && dd) {
                isYMD = true;
            }
        }
        return isYMD;
    }

    /**
     * 获取某个日期是当前周的第几天 (周1，周二，周三，周四，周五，周六，周日 每周七天)
     *
     * @return
     */
    public static int getDateWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Converts Calendar's Sunday-first numbering to Monday 1 through Sunday 7, matching
        // dateToWeek and the weekday strings getFutureDateWeek looks up.
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        dayWeek = dayWeek == 0 ? 7 : dayWeek;
        return dayWeek;
    }

    /**
     * 获取某个日期是当前月的第几天
     *
     * @param date
     * @return
     */
    public static int getDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        return dayOfMonth;
    }

    /**
     * 获取一个日期对应月
     *
     * @param date
     * @return
     */
    public static int getMonthByDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH is zero-based, so one is added to return 1 for January through 12 for
        // December.
        return cal.get(Calendar.MONTH) + 1;
    }

    /**
     * 获取某个日期所在周的日期
     *
     * @param date
     * @return
     * @throws ParseException
     */
    public static List<String> getWeekDaysByDate(Date date) throws ParseException {
        // Seven yyyy-MM-dd strings, Monday through Sunday, of the week containing the date;
        // getFutureDateWeek, getDateOfWeek and betweenWeek rely on element 0 being Monday and the
        // last being Sunday.
        return getNWeekTimeInterval(1, date);
    }

    /**
     * 判断两个日期是否在同一天
     *
     * @param date1
     * @param date2
     * @return
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // Null for either argument throws IllegalArgumentException instead of returning false.
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return isSameDay(cal1, cal2);
        } else {
            throw new IllegalArgumentException("The date must not be null");
        }
    }

    /**
     * 判断两个日期是否在同一天
     *
     * @param cal1
     * @param cal2
     * @return
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 != null && cal2 != null) {
            // Both calendars come from getInstance in the default zone, so era, year and
            // day-of-year compare the same local day regardless of time.
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else {
            throw new IllegalArgumentException("The date must not be null");
        }
    }


    /**
     * 排序
     *
     * @param list       集合
     * @param dateFormat 日期格式
     * @param order      排序方式  asc 正序，其他 逆序
     */
    public static void dateListSort(List<String> list, String dateFormat, String order) {
        // Sorts the caller's list in place by parsed date. Any order value other than "asc", null
        // included, sorts latest first; "asc" swaps the operands to sort earliest first.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        Collections.sort(list, (o1, o2) -> {
            try {
                Date dt1 = format.parse(o1);
                Date dt2 = format.parse(o2);
                if ("asc".equals(order)) {
                    dt1 = format.parse(o2);
                    dt2 = format.parse(o1);
                }
                // The else-if runs only when the times are equal, so it returns 0; a later dt1
                // returns -1, placing it first.
                if (dt1.getTime() > dt2.getTime()) {
                    return -1;
                } else if (dt1.getTime() >= dt2.getTime()) {
                    return 0;
                } else {
                    return 1;
                }
            } catch (Exception e) {
                // An unparseable entry compares equal to everything after the stack trace is
                // printed, so its final position is not defined by its value.
                e.printStackTrace();
            }
            return 0;
        });
    }

    /**
     * 返回日期列表中晚于当前时间的最近一天
     *
     * @param list  集合
     * @param daterFormat 日期格式
     * @param nowDate   用于过滤的当前时间
     * @return
     */
    public static String dateListTakeLastDate(List<String> list, String daterFormat, Date nowDate) throws ParseException {
        // Returns the earliest entry strictly after nowDate, reformatted with the same pattern. It
        // returns null when the list is empty or nothing is later, and any unparseable entry
        // throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat(daterFormat);
        Date lastDate = null;
        for (String dateString : list) {
            Date date = sdf.parse(dateString);
            if (date.after(nowDate)) {
                if (lastDate == null) {
                    lastDate = date;
                } else if (date.before(lastDate)) {
                    lastDate = date;
                }
            }
        }
        if (lastDate == null) {
            return null;
        }
        return sdf.format(lastDate);
    }

    /**
     * 计算两个时间相差周数
     *
     * @param start
     * @param end
     * @return
     */
    public static long betweenWeek(Date start, Date end) {
        int i = 0;
        try {
            // The interval runs from the Monday of start's week to the Sunday of end's week, so
            // dates.size() / 7 is the number of calendar weeks spanned, counting both ends.
            List<String> nWeekTimeInterval = DateUtils.getNWeekTimeInterval(1, start);
            List<String> nWeekTimeInterval2 = DateUtils.getNWeekTimeInterval(1, end);
            String beginDate = nWeekTimeInterval.get(0);
            String endDate = nWeekTimeInterval2.get(nWeekTimeInterval2.size() - 1);
            List<String> dates = DateUtils.getDates(beginDate, endDate);
            // 得到所有的周
            i = (dates.size() / 7) - 2;
            if (i < 0) {
                i = 0;
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
            return 0;
        }
        return i;
    }

    /**
     * 判断验证日期是否在当前时间 n天 内
     *
     * @param verifyDate
     * @param nowDate
     * @param days
     * @return
     * @throws ParseException
     */
    public static boolean isLatestWeek(Date verifyDate, Date nowDate, int days) throws ParseException {
        // Both dates are cut to midnight, and the result is true when verifyDate minus days is not
        // after nowDate, that is when verifyDate is at most days days after nowDate; any
        // verifyDate on or before nowDate is also true.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toYmd(verifyDate));
        calendar.add(Calendar.DATE, -days);
        Date before7days = calendar.getTime();
        // With days 7, a verifyDate seven days ahead lands exactly on nowDate and returns true,
        // while eight days ahead returns false.
        if (before7days.getTime() <= toYmd(nowDate).getTime()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保留年月日
     *
     * @param date
     * @return
     * @throws ParseException
     */
    public static Date toYmd(Date date) throws ParseException {
        // Midnight of the same local day, made by formatting and reparsing with yyyy-MM-dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date parse = sdf.parse(sdf.format(date));
        return parse;
    }

    /**
     * 计算两个时间相差天数
     *
     * @param start
     * @param end
     * @return
     */
    public static long betweenDay(Date start, Date end) {
        // 两个日期相差时间转天数
        long diff = end.getTime() - start.getTime();
        // Counts whole 24-hour periods and subtracts one, giving the days strictly between.
        // Midnight of one day to midnight three days later gives 3 - 1 = 2, and any end less than
        // two days ahead gives 0.
        long l = (diff / (1000 * 60 * 60 * 24)) - 1;
        if (l < 0) {
            l = 0;
        }
        return l;
    }

    /**
     * 计算两个时间相差月数
     *
     * @param start
     * @param end
     * @return
     */
    public static long betweenMonth(Date start, Date end) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(start);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(end);
        int startMonth = startCalendar.get(Calendar.MONTH) + 1;
        int endMonth = endCalendar.get(Calendar.MONTH) + 1;
        // 两个日期相差的月数（含跨年）
        int yearDiff = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
        // Counts calendar months strictly between, ignoring days: a start in November and an end
        // in February of the next year give 12 + 2 - 11 - 1 = 2. Same or adjacent months give 0.
        int number = yearDiff * 12 + endMonth - startMonth - 1;
        return Math.max(number, 0);
    }

    /**
     * 获取 日期之后  maxCount 个 dateMax日期集合
     * 可计算间隔
     *
     * @param date
     * @param apartNumber
     * @param maxCount
     * @return
     */
    public static List<String> getFutureDateDay(Date date, int apartNumber, int maxCount) {
        // Builds every (apartNumber+1)th day starting apartNumber+1 days after date, carrying
        // date's time of day. It returns past ones followed by future ones.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(date);
        startCalendar.add(Calendar.DAY_OF_MONTH, apartNumber + 1);
        List<String> beforeDates = new ArrayList<>();
        List<String> afterDates = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();
        // 判断是否结束循环
        boolean isDone = false;
        int i = 0;
        int j = 0;
        while (!isDone) {
            // The i/j pair takes one day and then skips apartNumber days. With apartNumber 2 the
            // days taken are the first, fourth and seventh; with 0, j already equals apartNumber
            // after each take, so every day is taken.
            if (i < 1) {
                // 判断日期是否在当前日期之前
                if (startCalendar.getTime().getTime() < currentTimeMillis) {
                    beforeDates.add(sdf.format(startCalendar.getTime()));
                } else {
                    afterDates.add(sdf.format(startCalendar.getTime()));
                }
                i++;
            } else {
                j++;
            }
            if (j == apartNumber) {
                i = 0;
                j = 0;
            }
            // The loop ends only once maxCount future days exist; with maxCount 0 or less it stops
            // after the first candidate.
            if (afterDates.size() >= maxCount) {
                isDone = true;
            }
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // 保留所有前面日期和后面多少条
        if (beforeDates.size() > maxCount) {
            // Keeps only the most recent maxCount past days, the ones nearest today.
            beforeDates = beforeDates.subList(beforeDates.size() - maxCount, beforeDates.size());
        }
        return Stream.concat(beforeDates.stream(), afterDates.stream()).collect(Collectors.toList());
    }

    /**
     * 获取 目标日期之后 的 maxCount 个dateMax
     *
     * @param date   目标日期
     * @param days   周的日期
     * @param apartNumber
     * @param maxCount
     * @return
     */
    public static List<String> getFutureDateWeek(Date date, List<String> days, int apartNumber, int maxCount) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // Walks week by week from the Monday of the date's week. It collects days strictly after
        // the date whose weekday number ("1" Monday to "7" Sunday, as getDateWeek returns) is in
        // days.
        calendar.setTime(sdf.parse(sdf.format(date)));
        // 设置为周一
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        List<String> beforeDates = new ArrayList<>();
        List<String> afterDates = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();
        int i = 0;
        int j = 0;
        // 直到获取到 maxCount 个未来日期
        // Every selected week holds each weekday, so two interval cycles without a matching day
        // mean no further day can ever match.
        long idle = 0;
        while (afterDates.size() < maxCount && idle < 2L * (Math.max(apartNumber, 0) + 1)) {
            // found records the count before this week so that idle can tell whether this week
            // added anything.
            int found = beforeDates.size() + afterDates.size();
            List<String> weekDates = getWeekDaysByDate(calendar.getTime());
            if (i < 1) {
                for (String weekDate : weekDates) {
                    Date parseDate = sdf.parse(weekDate);
                    // Compared with the original date including its time, so the date's own day is
                    // included only if its midnight is later than date, which is never the case
                    // for a date with a time of day.
                    if (parseDate.getTime() > date.getTime()) {
                        // 包含这天
                        if (days.contains(String.valueOf(DateUtils.getDateWeek(parseDate))) && afterDates.size() != maxCount) {
                            // 判断日期是否在当前日期之前
                            if (parseDate.getTime() < currentTimeMillis) {
                                beforeDates.add(sdf.format(parseDate.getTime()));
                            } else {
                                afterDates.add(sdf.format(parseDate.getTime()));
                            }
                        }
                    }
                }
                i++;
            } else {
                j++;
            }
            // Same gating as getFutureDateDay, counted in weeks: apartNumber 1 takes every other
            // week, and 0 takes every week.
            if (j == apartNumber) {
                i = 0;
                j = 0;
            }
            idle = beforeDates.size() + afterDates.size() > found ? 0 : idle + 1;
            // 添加周序列
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
        }
        // 保留所有前面日期和后面多少条
        if (beforeDates.size() > maxCount) {
            beforeDates = beforeDates.subList(beforeDates.size() - maxCount, beforeDates.size());
        }
        return Stream.concat(beforeDates.stream(), afterDates.stream()).collect(Collectors.toList());
    }

    /**
     * 获取 目标日期之后 的 maxCount 个dateMax
     *
     * @param date   目标日期
     * @param days   月的日期
     * @param apartNumber  运行后 跳过几个月
     * @param maxCount   截取数量
     * @return
     */
    public static List<String> getFutureDateMonth(Date date, List<String> days, int apartNumber, int maxCount) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // Works like getFutureDateWeek but month by month from day 1 of the date's month, matching
        // day-of-month strings "1" to "31"; "31" matches only months that have that day.
        calendar.setTime(sdf.parse(sdf.format(date)));
        // 设置为本月
        calendar.set(Calendar.DATE, 1);
        List<String> beforeDates = new ArrayList<>();
        List<String> afterDates = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();
        int i = 0;
        int j = 0;
        // 直到获取到 maxCount 个未来日期
        // 400 years (4800 months) form a full Gregorian cycle, so a longer run of selected-month
        // cycles without any matching day means no further day can ever match.
        long idle = 0;
        while (afterDates.size() < maxCount && idle < 4800L * (Math.max(apartNumber, 0) + 1)) {
            int found = beforeDates.size() + afterDates.size();
            List<String> monthDates = getDatesMonth(calendar.getTime());
            if (i < 1) {
                for (String monthDate : monthDates) {
                    Date parseDate = sdf.parse(monthDate);
                    if (parseDate.getTime() > date.getTime()) {
                        // 包含这天
                        if (days.contains(String.valueOf(DateUtils.getDayOfMonth(parseDate))) && afterDates.size() != maxCount) {
                            // 判断日期是否在当前日期之前
                            if (parseDate.getTime() < currentTimeMillis) {
                                beforeDates.add(sdf.format(parseDate.getTime()));
                            } else {
                                afterDates.add(sdf.format(parseDate.getTime()));
                            }
                        }
                    }
                }
                i++;
            } else {
                j++;
            }
            // apartNumber counts months skipped after each taken month, so 2 takes one month in
            // every three.
            if (j == apartNumber) {
                i = 0;
                j = 0;
            }
            idle = beforeDates.size() + afterDates.size() > found ? 0 : idle + 1;
            // 本月加一个月
            calendar.add(Calendar.MONTH, 1);
        }
        // 保留所有前面日期和后面多少条
        if (beforeDates.size() > maxCount) {
            // As in the other variants, at most maxCount past dates survive, the latest ones.
            beforeDates = beforeDates.subList(beforeDates.size() - maxCount, beforeDates.size());
        }
        return Stream.concat(beforeDates.stream(), afterDates.stream()).collect(Collectors.toList());
    }


    /**
     * 获取一个日期当天或之前最近的周日
     *
     * @param date
     * @return
     */
    public static Date getWeekEndDate(Date date) {
        // Steps back one day at a time, at most six steps, until it reaches Sunday; a Sunday comes
        // back unchanged, and the time of day is kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        while (true) {
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                break;
            }
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }
        return calendar.getTime();
    }

    /**
     * 获取一个时间段  日期周的日期所有天数
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<String> getDateOfWeek(Date startDate, Date endDate) throws ParseException {
        // 获取目标日期对应周开始日期
        List<String> startWeek = getWeekDaysByDate(startDate);
        // 获取截止日期对应周结束日期
        List<String> endWeek = getWeekDaysByDate(endDate);
        // Runs from Monday of startDate's week to Sunday of endDate's week, so the count is a
        // multiple of seven; an end week before the start week gives an empty list.
        return getDates(startWeek.get(0), endWeek.get(endWeek.size() - 1));
    }

    /**
     * 获取一个时间段内按间隔月数选取的月份的所有日期
     *
     * @param startDate
     * @param endDate
     * @param apartNumber
     * @return
     */
    public static List<String> getDateOfMonth(Date startDate, Date endDate, int apartNumber) throws ParseException {
        // Lists the first day of each month from startDate's month up to endDate. It then expands
        // the months taken under the apartNumber gap into all their days.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<String> dates = new ArrayList<>();
        List<Date> monthDateList = new ArrayList<>();
        // 获取目标日期对应月开始日期
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(sdf.parse(sdf.format(startDate)));
        startCalendar.set(Calendar.DATE, 1);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(sdf.parse(sdf.format(endDate)));
        // endDate is at midnight and month starts are day 1, so endDate's own month is included
        // whenever its first day is not after endDate.
        while (startCalendar.getTime().getTime() <= endCalendar.getTime().getTime()) {
            monthDateList.add(startCalendar.getTime());
            startCalendar.add(Calendar.MONTH, 1);
        }
        // 设当前间隔数=跳过数
        int i = apartNumber;
        // i starts equal to apartNumber, so the first month is always taken. With apartNumber 1
        // months are taken, skipped and taken in turn; with 0 every month is taken.
        for (Date date : monthDateList) {
            // 达到间隔数时取该月所有日期
            if (i == apartNumber) {
                List<String> datesMonth = getDatesMonth(date);
                dates.addAll(datesMonth);
                i = 0;
            } else {
                i++;
            }
        }
        return dates;
    }


    /**
     * 获取当前月所有日期
     *
     * @param date
     * @return
     */
    public static List<String> getDatesMonth(Date date) throws ParseException {
        // All days of the date's month as yyyy-MM-dd strings, 28 to 31 entries.
        MutablePair<Date, Date> dateAndEndDate = DateUtils.getStartDateAndEndDate(date);
        return DateUtils.getDates(dateAndEndDate.getLeft(), dateAndEndDate.getRight());
    }

    /**
     * 迭代集合，对小于当前日期数量进行截取
     *
     * @param dateList 日期集合
     * @param maxCount 截取数量
     * @return
     * @throws ParseException
     */
    public static List<String> limitNumberDate(List<String> dateList, int maxCount) throws ParseException {
        // Entries must parse as yyyy-MM-dd HH:mm, and each is reformatted in that pattern. Past
        // and future entries keep their list order, and at most maxCount of each survive.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<String> beforeDates = new ArrayList<>();
        List<String> afterDates = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();
        for (String date : dateList) {
            Date parseDate = sdf.parse(date);
            // 判断日期是否在当前日期之前
            if (parseDate.getTime() < currentTimeMillis) {
                beforeDates.add(sdf.format(parseDate.getTime()));
            } else {
                afterDates.add(sdf.format(parseDate.getTime()));
            }
        }
        // 保留所有前面日期和后面多少条
        if (beforeDates.size() > maxCount) {
            // Keeps the last maxCount past entries in list order, so in an ascending list these
            // are the most recent ones.
            beforeDates = beforeDates.subList(beforeDates.size() - maxCount, beforeDates.size());
        }
        if (afterDates.size() > maxCount) {
            // Keeps the first maxCount future entries, which in an ascending list are the soonest.
            afterDates = afterDates.subList(0, maxCount);
        }
        return Stream.concat(beforeDates.stream(), afterDates.stream()).collect(Collectors.toList());
    }

}
