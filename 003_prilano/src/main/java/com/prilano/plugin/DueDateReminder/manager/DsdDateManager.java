/*
 * Works out the days on which a reminder fires for a due date, and the daily cron expression that
 * triggers the check. dates merges same-day rules (type 0), advance rules expanded by ruleDates
 * (type 1) and, when enabled, the after-due dates from laterDates. ruleDates branches on the
 * advance unit: 1 counts back in days, 2 uses the week helpers and filters by weekday number, and
 * 3 uses month ranges and filters by day of month. The class holds no mutable state, and each
 * method creates its own formatter.
 */
package com.prilano.plugin.DueDateReminder.manager;

import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;
import com.prilano.plugin.DueDateReminder.constants.CommonEnum;
import com.prilano.plugin.DueDateReminder.constants.CronEnum;
import com.prilano.plugin.DueDateReminder.utils.DateUtils;
import com.prilano.plugin.DueDateReminder.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.log4j.Logger;

/**
 * Reminder dates and the schedule of page and column reminders.
 */
public class DsdDateManager {

    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /** Reminder dates listed after the due date when reminding after expiration. */
    private static final int MAX_COUNT = 10;

    /**
     * The reminder job checks once a day, at the configured reminder time (server time zone), which
     * rows or pages are due; e.g. "09:30" gives "0 30 09 * 1-12 ? *".
     */
    public String getPageReminderCron(ContentConfigEntity contentConfigEntity) {
        // Starts from the every-day template and replaces only the minute (field 1) and the hour
        // (field 2); parseInt drops leading zeros, so "09:05" gives minute 5 and hour 9.
        String[] cronField = CronEnum.EVERY_DAY_CRON.getCron().split(" ");
        String reminderTime = contentConfigEntity.getReminderTime();
        // A missing time, or one without a colon, keeps the template's hour and minute; parts are
        // not trimmed individually, so a non-numeric part such as "9 " throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(reminderTime) && reminderTime.contains(":")) {
            String[] hM = reminderTime.trim().split(":");
            cronField[1] = String.valueOf(Integer.parseInt(hM[1]));
            cronField[2] = String.valueOf(Integer.parseInt(hM[0]));
        }
        return StringUtils.join(cronField, " ");
    }

    /**
     * The days (yyyy-MM-dd) on which the remind rules and the after-expiration setting of a config
     * remind of the due date {@code start}; the same rules as ContentParser.verifyDateByRemindRule.
     */
    public Set<String> dates(Date start, ContentConfigBean contentConfigBean, List<RemindRuleBean> remindRuleBeanList) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A TreeSet sorts the yyyy-MM-dd strings, which is also date order, and merges days
        // produced by more than one rule.
        Set<String> dates = new TreeSet<>();
        for (RemindRuleBean remindRuleBean : remindRuleBeanList) {
            // Type 0 reminds on the due date itself; any type other than 0 or 1 adds nothing.
            if (remindRuleBean.getType() == 0) {
                dates.add(sdf.format(start));
            } else if (remindRuleBean.getType() == 1) {
                dates.addAll(ruleDates(start, remindRuleBean));
            }
        }
        // After-due dates are added only when the flag is exactly 1; null counts as off.
        if (contentConfigBean.getEnableAfterExpiration() != null && contentConfigBean.getEnableAfterExpiration() == 1) {
            dates.addAll(laterDates(start, contentConfigBean));
        }
        return dates;
    }

    /**
     * Dates before the due date for one advance rule; appointed days are split on commas and
     * compared as exact strings with the numbers computed below.
     */
    private List<String> ruleDates(Date date, RemindRuleBean remindRuleBean) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Integer advanceRemind = remindRuleBean.getAdvanceRemind();
        Integer advanceRemindType = remindRuleBean.getAdvanceRemindType();
        List<String> appointedDayList = remindRuleBean.getAppointedDay() == null ? new ArrayList<>()
                : Arrays.asList(remindRuleBean.getAppointedDay().split(","));
        int enableRepeat = remindRuleBean.getEnableRepeat();
        // A missing gap counts as 1, so no thinning happens.
        int apartTime = remindRuleBean.getApartTime() == null ? 1 : remindRuleBean.getApartTime();
        List<String> dates = new ArrayList<>();
        // Without an amount or a unit there are no dates; a null appointed-day list also leaves
        // types 2 and 3 empty after filtering.
        if (advanceRemind == null || advanceRemindType == null) {
            return dates;
        }
        if (advanceRemindType == 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Moves back advanceRemind days, e.g. due day D with 3 gives D-3.
            calendar.add(Calendar.DAY_OF_MONTH, -advanceRemind);
            if (enableRepeat == 0) {
                dates.add(sdf.format(calendar.getTime()));
            } else {
                // With repeat, every day that DateUtils.getDates lists from the start through the
                // due date, with the due date itself removed.
                dates = DateUtils.getDates(calendar.getTime(), date);
                dates.remove(sdf.format(date));
                // A gap above 1 thins the list with Utils.getListOneApartN, passing the gap minus
                // one.
                if (apartTime > 1) {
                    dates = Utils.getListOneApartN(dates, apartTime - 1);
                }
            }
            return dates;
        }
        if (advanceRemindType == 2) {
            if (enableRepeat == 0) {
                // Without repeat, the week helper gives the dates advanceRemind weeks back; with
                // repeat, the interval from there up to the due date.
                dates = DateUtils.getNWeeksAgoDates(advanceRemind, date);
            } else {
                dates = DateUtils.getNWeekTimeIntervalTwo(advanceRemind, date);
                if (apartTime > 1) {
                    // Thins by whole weeks, e.g. a gap of 2 passes 7 and 7, and a gap of 3 passes
                    // 14 and 7.
                    dates = Utils.getListApartN(dates, (apartTime - 1) * 7, 7);
                }
            }
            List<String> result = new ArrayList<>();
            for (String d : dates) {
                // Keeps only the days whose weekday number from DateUtils.getDateWeek appears
                // among the appointed days.
                if (appointedDayList.contains(String.valueOf(DateUtils.getDateWeek(sdf.parse(d))))) {
                    result.add(d);
                }
            }
            return result;
        }
        if (advanceRemindType == 3) {
            if (enableRepeat == 0) {
                // Without repeat, every day of the calendar month advanceRemind months earlier.
                dates = monthDates(date, advanceRemind);
            } else if (apartTime > 1) {
                // With a gap, the month offsets advanceRemind down to 1 (e.g. 4,3,2,1) are
                // thinned, and each kept offset expands to the days of its month.
                List<String> beforeMonthList = new ArrayList<>();
                for (int i = advanceRemind; i >= 1; i--) {
                    beforeMonthList.add(String.valueOf(i));
                }
                for (String beforeMonth : Utils.getListOneApartN(beforeMonthList, apartTime - 1)) {
                    dates.addAll(monthDates(date, Integer.parseInt(beforeMonth)));
                }
            } else {
                // With repeat and no gap, DateUtils.getMonthInterval supplies the days.
                dates = DateUtils.getMonthInterval(advanceRemind, date);
            }
            List<String> result = new ArrayList<>();
            for (String d : dates) {
                // Keeps only the days whose day of month is appointed, e.g. "1,15" keeps the 1st
                // and 15th of each listed month.
                if (appointedDayList.contains(String.valueOf(DateUtils.getDayOfMonth(sdf.parse(d))))) {
                    result.add(d);
                }
            }
            return result;
        }
        // Any other unit gives the empty list created above.
        return dates;
    }

    /**
     * All days of the month monthsBefore months earlier, bounded by the start and end that
     * getStartDateAndEndDate gives for that month.
     */
    private List<String> monthDates(Date date, int monthsBefore) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -monthsBefore);
        MutablePair<Date, Date> startDateAndEndDate = DateUtils.getStartDateAndEndDate(calendar.getTime());
        return DateUtils.getDates(startDateAndEndDate.getKey(), startDateAndEndDate.getValue());
    }

    /**
     * Reminders after the due date: every n-th day, week or month, up to the deadline (a date for
     * page reminders, a number of days otherwise).
     */
    private List<String> laterDates(Date date, ContentConfigBean contentConfigBean) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // An interval of n becomes n-1 skipped units between reminders; values below 1 count as 1,
        // e.g. every 3 days gives 2.
        int apartNumber = Math.max(contentConfigBean.getLaterEveryNumber(), 1) - 1;
        // A blank value gives an empty list, which is passed on to the week and month helpers.
        List<String> laterReminderDays = StringUtils.isEmpty(contentConfigBean.getLaterReminderDays()) ? new ArrayList<>()
                : Arrays.asList(contentConfigBean.getLaterReminderDays().split(","));
        List<String> dates;
        // Unit 1 lists days, 2 weeks and 3 months after the due date, each capped at MAX_COUNT.
        if (contentConfigBean.getLaterEveryType() == 1) {
            dates = DateUtils.getFutureDateDay(date, apartNumber, MAX_COUNT);
        } else if (contentConfigBean.getLaterEveryType() == 2) {
            dates = DateUtils.getFutureDateWeek(date, laterReminderDays, apartNumber, MAX_COUNT);
        } else if (contentConfigBean.getLaterEveryType() == 3) {
            dates = DateUtils.getFutureDateMonth(date, laterReminderDays, apartNumber, MAX_COUNT);
        } else {
            // Any other unit yields no later dates, whatever the deadline.
            return new ArrayList<>();
        }
        String laterDeadline = contentConfigBean.getLaterDeadline();
        // A blank deadline keeps every listed date.
        if (StringUtils.isNotBlank(laterDeadline)) {
            List<String> result = new ArrayList<>();
            for (String d : dates) {
                Date thisDate = sdf.parse(d);
                boolean inTime;
                // Page reminders read the deadline as a yyyy-MM-dd date and keep days on or before
                // it; other targets read it as a number, e.g. "14", which DateUtils.isLatestWeek
                // checks against the due date. A deadline that does not parse throws to the
                // caller.
                if (CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigBean.getTargetType())) {
                    inTime = !thisDate.after(sdf.parse(laterDeadline));
                } else {
                    inTime = DateUtils.isLatestWeek(thisDate, date, Integer.parseInt(laterDeadline.trim()));
                }
                if (inTime) {
                    result.add(d);
                }
            }
            dates = result;
        }
        LOGGER.debug("later reminder dates: " + dates);
        return dates;
    }
}
