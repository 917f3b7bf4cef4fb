/*
 * Parses the HTML of Confluence page content with jsoup to find date and user columns in tables
 * and to decide which table rows are due for a reminder. In every table the first row of the first
 * tbody supplies the header names and the later rows are data, matched to headers by column
 * position. parseColumnsFromContentString, columnsFormat and getUserColumnsFromContentString
 * inspect a content string to offer columns and date formats. getPageReminderTimeData renders the
 * stored page, picks cells in the configured target columns, and asks verifyDateByRemindRule
 * whether each due date triggers a reminder on the given day. The verify* and isNull helpers judge
 * one cell, reading a time element's datetime attribute for "macroDate" and the cell text
 * otherwise; services are looked up on each call and no state is kept between calls.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.DeviceTypeAwareRenderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.GlobalConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.RemindRuleService;
import com.prilano.plugin.DueDateReminder.bean.ColumnTarget;
import com.prilano.plugin.DueDateReminder.bean.DateAndTimeBean;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;
import com.prilano.plugin.DueDateReminder.bean.TableReminderRow;
import com.prilano.plugin.DueDateReminder.constants.CommonEnum;
import com.prilano.plugin.DueDateReminder.converter.RemindRuleConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ContentParser {

    /**
     * Private constructor: the class offers only static helpers.
     */
    private ContentParser() {
    }

    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /**
     * Collects into resultSet every header whose column holds at least one cell that
     * verifyTdElement accepts as a date in dateFormat, each tagged with whether isExistTargets
     * already returns entries for this page and header. It then adds the comma-separated
     * pageTargets that never showed a non-empty cell. Returns false when a date cell sits under no
     * header text or appears in a table with only one row, true otherwise. With an empty
     * dateFormat every cell counts as a date, so every headed column with a data row is added.
     */
    public static Boolean parseColumnsFromContentString(Long pageId, String contentString, String dateFormat, Set<ColumnTarget> resultSet, String pageTargets) {
        boolean flag = true;
        // Targets are split on commas without trimming, so "Due, Start" yields " Start", which
        // matches only a header whose text is exactly " Start".
        List<String> pageTargetList = StringUtils.isNoneEmpty(pageTargets) ? Arrays.asList(pageTargets.split(",")) : new ArrayList<>();
        // Records targets that have at least one non-empty cell; the loop at the end adds only the
        // targets missing from this map.
        Map<String, Boolean> pageTargetMap = new HashMap<>();
        ContentConfigService contentConfigService = DsdApp.getBean(ContentConfigService.class);
        int count = 0;
        Document document = org.jsoup.Jsoup.parse(contentString);
        Elements tables = document.getElementsByTag("table");
        Utils.getTables(document);
        for (Element table : tables) {
            count++;
            Elements tbodys = table.getElementsByTag("tbody");
            if (tbodys.size() > 0) {
                Element tbody = tbodys.get(0);
                Elements trs = tbody.getElementsByTag("tr");
                // Row 0 is taken as the header row, so data scanning starts at index 1 and needs
                // at least two rows.
                if (trs.size() > 1) {
                    for (int i = 1; i < trs.size(); i++) {
                        Element tr = trs.get(i);
                        Elements tds = tr.getElementsByTag("td");
                        for (int j = 0; j < tds.size(); j++) {
                            // Headers are found by position: the j-th th of the first row names
                            // the j-th td of this row. If the header row has fewer th cells, eq(j)
                            // is empty and th becomes "", e.g. a date in the fourth cell under
                            // three headers.
                            String th = trs.get(0).getElementsByTag("th").eq(j).text();
                            if (pageTargetList.contains(th) && !isNull(tds.get(j))) {
                                pageTargetMap.putIfAbsent(th, true);
                            }
                            // notValidateEmpty is false, so an empty cell yields null and does not
                            // count as a date cell, except when dateFormat is empty and every cell
                            // returns a date.
                            if (verifyTdElement(tds.get(j), dateFormat, false) != null) {
                                if (StringUtils.isNotEmpty(th)) {
                                    String thName = trs.get(0).getElementsByTag("th").eq(j).text();
                                    // The second argument tags the column as already configured
                                    // when isExistTargets returns a non-empty result for this page
                                    // and header name.
                                    resultSet.add(new ColumnTarget(thName, !contentConfigService.isExistTargets(pageId, null, thName).isEmpty()));
                                } else {
                                    flag = false;
                                }
                            }

                        }
                    }
                } else if (trs.size() > 0) {
                    // A single-row table has no header row to name a column, so any date cell in
                    // it turns the result false.
                    Element tr = trs.get(0);
                    Elements tds = tr.getElementsByTag("td");
                    for (int j = 0; j < tds.size(); j++) {
                        if (verifyTdElement(tds.get(j), dateFormat, false) != null) {
                            flag = false;
                        }
                    }
                }
            }
        }
        // Targets that had no non-empty cell under their header in any scanned table are still
        // offered, with the same configured check as found columns.
        for (String pageTarget : pageTargetList) {
            if (pageTargetMap.get(pageTarget) == null) {
                resultSet.add(new ColumnTarget(pageTarget, !contentConfigService.isExistTargets(pageId, null, pageTarget).isEmpty()));
            }
        }
        return flag;
    }

    /**
     * Renders the page's stored content to view HTML with the container's "viewRenderer"
     * component, in a conversion context built from the page itself; the page-based methods parse
     * this output.
     */
    public static String getRenderHtml(AbstractPage updatePage) {
        ConversionContext conversionContext = new DefaultConversionContext(updatePage.toPageContext());
        DeviceTypeAwareRenderer renderer = (DeviceTypeAwareRenderer) ContainerManager.getComponent("viewRenderer");
        return renderer.render(updatePage.getEntity(), conversionContext);
    }

    /**
     * Builds, for each table of the rendered page keyed by its 1-based position, the data rows
     * whose cells in the configured target columns fall due for a reminder on thisDate. Matched
     * cells get a reminderTd attribute and their header gets a remindColumn span; each
     * TableReminderRow carries the header cells, the matched rows and the marked header positions.
     * A table without rows still gets an entry with an empty TableReminderRow, and a page that
     * cannot be found gives an empty map.
     */
    public static Map<Integer, TableReminderRow> getPageReminderTimeData(ContentConfigEntity contentConfigEntity, Date thisDate) {
        // Row class names are compared with these prefixes followed by the config ID, e.g.
        // "expirationReminder7" for config 7.
        String[] spanState = {"expirationReminder", "reminderAfterMaturity", "expirationReminderAndReminderAfterMaturity"};
        PageManager pageManager = ComponentLocator.getComponent(PageManager.class);
        final AbstractPage page = pageManager.getAbstractPage(contentConfigEntity.getPageId());
        RemindRuleService remindRuleService = DsdApp.getBean(RemindRuleService.class);
        // Rules are loaded once per call from the IDs stored in the config and shared by every
        // cell checked below.
        List<RemindRuleBean> remindRuleBeanList = RemindRuleConverter.convert2BeanList(remindRuleService.getRemindRuleByIds(contentConfigEntity.getRuleCheckouts()));
        Map<Integer, TableReminderRow> tableIdOfReminderRowMap = new LinkedHashMap<>();
        Set<String> columnTargetSet = new HashSet<>();
        // The index list is created anew for each table, so every table's thIndex holds only
        // that table's column positions.
        List<Integer> index = new ArrayList<>();
        String pageTargets = contentConfigEntity.getPageTargets();
        if (pageTargets != null) {
            // Only the whole string is trimmed, so items after the commas keep their surrounding
            // spaces and must equal the header text exactly.
            String[] targetSplit = pageTargets.trim().split(",");
            columnTargetSet.addAll(Arrays.asList(targetSplit));
        }
        if (page != null) {
            Document document = org.jsoup.Jsoup.parse(getRenderHtml(page));
            // Tables are read from the document returned by Utils.getTables, not from the freshly
            // parsed one.
            document = Utils.getTables(document);
            Elements tables = document.getElementsByTag("table");
            int tableId = 1;
            for (Element table : tables) {
                TableReminderRow tableReminderRow = new TableReminderRow();
                index = new ArrayList<>();
                Set<Elements> elementsSet = new LinkedHashSet<>();
                Element tbody = null;
                if (table.getElementsByTag("tbody").size() > 0) {
                    tbody = table.getElementsByTag("tbody").get(0);
                }
                if (tbody != null) {
                    Elements trs = tbody.getElementsByTag("tr");
                    if (trs != null && trs.size() > 0) {
                        Element titleTr = trs.get(0);
                        Elements ths = titleTr.getElementsByTag("th");
                        // The stored header Elements are the same objects that later receive the
                        // remindColumn span, so the stored row shows that markup.
                        tableReminderRow.setRowTh(ths);
                        for (int i = 0; i < ths.size(); i++) {
                            String text = ths.get(i).text();
                            // The row scan runs once for each header that equals a target, so one
                            // row can be checked for several columns.
                            for (String column : columnTargetSet) {
                                if (text.equals(column)) {
                                    if (trs.size() > 1) {
                                        for (int j = 1; j < trs.size(); j++) {
                                            Element tr = trs.get(j);
                                            boolean jump = false;
                                            boolean enableAfter = false;
                                            Elements tds = tr.getElementsByTag("td");
                                            // Rows with fewer cells than this header position are
                                            // skipped for this column.
                                            if (tds.size() > i) {
                                                String className = tr.attr("class");
                                                Set<String> classNames = new HashSet<>();
                                                if (className != null && !"".equals(className)) {
                                                    // The class attribute is split on commas, so a
                                                    // marker matches only as a whole comma-separated
                                                    // item.
                                                    String[] classNameArr = className.trim().split(",");
                                                    classNames.addAll(Arrays.asList(classNameArr));
                                                }
                                                for (String name : classNames) {
                                                    // jump skips the row when it carries the pre-expiry
                                                    // marker, or the combined marker while the config's
                                                    // enable flag is 1.
                                                    if (name.equals(spanState[0] + contentConfigEntity.getID()) || (name.equals(spanState[2] + contentConfigEntity.getID()) && contentConfigEntity.getEnable() == 1)) {
                                                        jump = true;
                                                    }
                                                    // Either the after-maturity or the combined marker
                                                    // sets enableAfter, which makes
                                                    // verifyDateByRemindRule skip its overdue branch for
                                                    // this row.
                                                    if (name.equals(spanState[1] + contentConfigEntity.getID()) || name.equals(spanState[2] + contentConfigEntity.getID())) {
                                                        enableAfter = true;
                                                    }
                                                }
                                                if (!jump) {
                                                    // notValidateEmpty is false, so empty cells give
                                                    // null and the row is ignored for this column.
                                                    Date date = verifyDateElement(tds.get(i), contentConfigEntity.getDateTimeFormat(), false);
                                                    if (date != null) {
                                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                        // Without a stored remind date the server's current
                                                        // day is used; only the time part of the converted
                                                        // result is kept below.
                                                        String remindDate333 = StringUtils.isNotEmpty(contentConfigEntity.getRemindDate()) ? contentConfigEntity.getRemindDate() : sdf.format(new Date());
                                                        //将提醒时间从服务器时间转为用户时间
                                                        DateAndTimeBean dateAndTimeBean1 = TimeZoneUtils.parse2TargetTimeZone(remindDate333 + " " + contentConfigEntity.getReminderTime(), TimeZoneUtils.getConfluenceServerTimeZoneId(), TimeZoneUtils.getUserTimeZoneId(contentConfigEntity.getCreator()));
                                                        String remindTime_userTimeZone = dateAndTimeBean1.getTime();
                                                        // The due day from the cell is joined with the
                                                        // reminder time as seen in the creator's zone, e.g.
                                                        // a server time of 09:00 for a creator two hours
                                                        // ahead becomes that day at 11:00, which is then
                                                        // converted back to server time.
                                                        String s1 = sdf.format(date) + " " + remindTime_userTimeZone;
                                                        //将提醒时间从用户时间转为服务器时间
                                                        DateAndTimeBean dateAndTimeBean2 = TimeZoneUtils.parse2TargetTimeZone(s1, TimeZoneUtils.getUserTimeZoneId(contentConfigEntity.getCreator()), TimeZoneUtils.getConfluenceServerTimeZoneId());
                                                        Date date2 = null;
                                                        try {
                                                            // If the converted text cannot be parsed, date2
                                                            // stays null and is passed on unchanged.
                                                            date2 = sdf2.parse(dateAndTimeBean2.getDate() + " " + dateAndTimeBean2.getTime());
                                                        } catch (ParseException e) {
                                                            LOGGER.error("ParseException: " + e);
                                                            e.printStackTrace();
                                                        }
                                                        // Only rows whose due moment passes a remind rule or
                                                        // the overdue settings for thisDate are collected.
                                                        if (verifyDateByRemindRule(contentConfigEntity, remindRuleBeanList, date2, thisDate, enableAfter)) {
                                                            elementsSet.add(tds);
                                                            // reminderTd marks the exact cell that triggered,
                                                            // inside the row's Elements held in elementsSet.
                                                            tds.get(i).attr("reminderTd", true);
                                                            // A header that already holds any span is neither
                                                            // marked nor recorded, so index lists each column at
                                                            // most once, at the first row that matches in it.
                                                            if (ths.get(i).getElementsByTag("span").size() == 0 && !ths.get(i).getElementsByTag("span").hasClass("remindColumn")) {
                                                                ths.get(i).append("<span class='remindColumn'> </span>");
                                                                index.add(i);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The LinkedHashSet keeps rows in the order they matched, header by
                        // header, and callers receive this list copy.
                        List<Elements> tdsList = new ArrayList<>(elementsSet);
                        tableReminderRow.setRowDataList(tdsList);
                        tableReminderRow.setThIndex(index);
                    }
                } else {
                    // Reached when a table has no tbody; the table still gets an empty
                    // TableReminderRow in the map.
                    LOGGER.error("Page is Null,PageId：" + contentConfigEntity.getPageId());
                }

                tableIdOfReminderRowMap.put(tableId, tableReminderRow);
                tableId++;
            }
        }
        return tableIdOfReminderRowMap;
    }

    /**
     * 根据提醒rule验证是否到达提醒时间
     */
    public static boolean verifyDateByRemindRule(ContentConfigEntity contentConfigEntity, List<RemindRuleBean> remindRuleBeanList, Date date, Date thisDate, boolean enableAfter) {
        // The first rule that matches returns true at once; a rule that throws is logged and the
        // next one is tried. Day lists are compared as yyyy-MM-dd strings, so the time of day of
        // date and thisDate does not matter there.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (RemindRuleBean remindRuleBean : remindRuleBeanList) {
            try {
                if (remindRuleBean.getType() == 0) { //到期当天提醒
                    if (DateUtils.isSameDay(date, thisDate)) {
                        return true;
                    }
                } else if (remindRuleBean.getType() == 1) {//多次提醒
                    Integer advanceRemind = remindRuleBean.getAdvanceRemind();
                    Integer advanceRemindType = remindRuleBean.getAdvanceRemindType();
                    // appointedDay holds comma-separated numbers, weekdays for type 2 and days of
                    // the month for type 3; a null value throws and is caught below like any rule
                    // failure.
                    List<String> appointedDayList = Arrays.asList(remindRuleBean.getAppointedDay().split(","));
                    int enableRepeat = remindRuleBean.getEnableRepeat();
                    Integer apartTime = remindRuleBean.getApartTime();
                    // advanceRemindType 1 counts days: the start day lies advanceRemind days
                    // before the due day, e.g. due day 10 with advanceRemind 3 gives day 7.
                    if (advanceRemindType == 1) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        calendar.add(Calendar.DAY_OF_MONTH, -advanceRemind);
                        // Without repeat only that start day reminds.
                        if (enableRepeat == 0) {
                            //判断两个时间是否在同一天
                            if (DateUtils.isSameDay(calendar.getTime(), thisDate)) {
                                return true;
                            }
                        } else if (enableRepeat == 1) {
                            // With repeat the days from the start day to the due day come from
                            // DateUtils.getDates as yyyy-MM-dd strings, and the due day's string
                            // is removed from them.
                            List<String> dates = DateUtils.getDates(calendar.getTime(), date);
                            dates.remove(sdf.format(date));
                            if (apartTime > 1) {
                                // apartTime above 1 thins the list through Utils.getListOneApartN
                                // with apartTime − 1, e.g. apartTime 2 passes 1.
                                dates = Utils.getListOneApartN(dates, apartTime - 1);
                            }
                            if (dates.contains(sdf.format(thisDate))) {
                                return true;
                            }
                        }

                    } else if (advanceRemindType == 2) {//判断这一周是否有提醒时间
                        // For weekly advance the current weekday must also be one of the appointed
                        // days, while the week range decides which weeks count.
                        int dayOfWeek = DateUtils.getDateWeek(thisDate);
                        if (enableRepeat == 0) {
                            List<String> nWeeksAgoDates = DateUtils.getNWeeksAgoDates(advanceRemind, date);
                            if (nWeeksAgoDates.contains(sdf.format(thisDate)) && appointedDayList.contains(String.valueOf(dayOfWeek))) {
                                return true;
                            }
                        } else if (enableRepeat == 1) {
                            List<String> nWeekTimeInterval = DateUtils.getNWeekTimeIntervalTwo(advanceRemind, date);
                            if (apartTime > 1) {
                                // Repeating weeks are thinned with getListApartN, passing
                                // (apartTime − 1) × 7 and 7, e.g. 14 and 7 for apartTime 3.
                                nWeekTimeInterval = Utils.getListApartN(nWeekTimeInterval, (apartTime - 1) * 7, 7);
                            }
                            if (nWeekTimeInterval.contains(sdf.format(thisDate)) && appointedDayList.contains(String.valueOf(dayOfWeek))) {
                                return true;
                            }
                        }

                    } else if (advanceRemindType == 3) {//几个月前
                        // For monthly advance the current day of the month must be one of the
                        // appointed days.
                        int dayOfMonth = DateUtils.getDayOfMonth(thisDate);
                        if (enableRepeat == 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // Without repeat only the month advanceRemind months before the due
                            // date counts, spanned by getStartDateAndEndDate.
                            calendar.add(Calendar.MONTH, -advanceRemind);
                            MutablePair<Date, Date> startDateAndEndDate = DateUtils.getStartDateAndEndDate(calendar.getTime());
                            List<String> dates = DateUtils.getDates(startDateAndEndDate.getKey(), startDateAndEndDate.getValue());
                            if (dates.contains(sdf.format(thisDate)) && appointedDayList.contains(String.valueOf(dayOfMonth))) {
                                return true;
                            }
                        } else if (enableRepeat == 1) {
                            List<String> monthInterval = new ArrayList<>();
                            if (apartTime > 1) {
                                List<String> beforeMonthList = new ArrayList<>();
                                // Month offsets are listed from advanceRemind down to 1, e.g.
                                // advanceRemind 4 gives "4", "3", "2", "1", before thinning by
                                // apartTime − 1.
                                for (int i = advanceRemind; i >= 1; i--) {
                                    beforeMonthList.add(String.valueOf(i));
                                }
                                List<String> listOneApartN = Utils.getListOneApartN(beforeMonthList, apartTime - 1);
                                for (String beforeMonth : listOneApartN) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date);
                                    calendar.add(Calendar.MONTH, -Integer.parseInt(beforeMonth));
                                    MutablePair<Date, Date> startDateAndEndDate = DateUtils.getStartDateAndEndDate(calendar.getTime());
                                    //加入按间隔选出的月份中的所有日期
                                    monthInterval.addAll(DateUtils.getDates(startDateAndEndDate.getKey(), startDateAndEndDate.getValue()));
                                }
                            } else {
                                // With apartTime of 1 or less the whole span comes from
                                // DateUtils.getMonthInterval.
                                monthInterval.addAll(DateUtils.getMonthInterval(advanceRemind, date));
                            }
                            if (monthInterval.contains(sdf.format(thisDate)) && appointedDayList.contains(String.valueOf(dayOfMonth))) {
                                return true;
                            }
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // The log names the config and all of its rule IDs, not the single rule that
                // failed.
                LOGGER.error("根据提醒方案验证出错！配置：" + contentConfigEntity.getID() + ",方案id:" + contentConfigEntity.getRuleCheckouts());
            }
        }
        //判断是否启用逾期后的提醒
        if (contentConfigEntity.getEnableAfterExpiration() == 1 && !enableAfter) {
            // The overdue branch is reached only when no rule matched, the config enables it and
            // the row carries no after-maturity marker; thisDate must then be strictly later than
            // the due moment, compared to the millisecond.
            if (thisDate.getTime() > date.getTime()) {
                try {
                    //判断是否在逾期后的最大提醒期限内
                    if (StringUtils.isNotBlank(contentConfigEntity.getLaterDeadline())) {
                        //逾期后多少次的判断
                        if (CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                            //保证时分秒都为0
                            Date laterDeadlineDate = sdf.parse(contentConfigEntity.getLaterDeadline());
                            // For page targets laterDeadline is a yyyy-MM-dd day and thisDate is
                            // cut to midnight first, so the deadline day itself still reminds.
                            if (sdf.parse(sdf.format(thisDate)).getTime() > laterDeadlineDate.getTime()) {
                                return false;
                            }
                        } else {
                            // For other target types laterDeadline is a whole number handed to
                            // DateUtils.isLatestWeek; non-numeric text throws
                            // NumberFormatException, caught below as false.
                            if (!DateUtils.isLatestWeek(thisDate, date, Integer.parseInt(contentConfigEntity.getLaterDeadline()))) {
                                return false;
                            }
                        }
                    }
                    //每日提醒
                    if (contentConfigEntity.getLaterEveryType() == 1) {
                        // An interval of 1 reminds on every overdue day.
                        if (contentConfigEntity.getLaterEveryNumber() == 1) {
                            return true;
                        }
                        // Both dates are cut to midnight before the days between them are counted.
                        long betweenDay = DateUtils.betweenDay(sdf.parse(sdf.format(date)), sdf.parse(sdf.format(thisDate)));
                        // With interval N the day count must leave remainder N − 1; for N = 3 the
                        // counts 2, 5 and 8 remind, while 1, 3 and 4 do not.
                        if (betweenDay != 0 && betweenDay % contentConfigEntity.getLaterEveryNumber() == contentConfigEntity.getLaterEveryNumber() - 1) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    //每周提醒
                    else if (contentConfigEntity.getLaterEveryType() == 2) {
                        // weekDays holds the yyyy-MM-dd days of the due date's week.
                        List<String> weekDays = DateUtils.getWeekDaysByDate(date);
                        int thisDateWeek = DateUtils.getDateWeek(thisDate);
                        //获取配置的提醒日
                        List<String> laterReminderDayList = Arrays.asList(contentConfigEntity.getLaterReminderDays().split(","));
                        if (laterReminderDayList.contains(String.valueOf(thisDateWeek))) {
                            // Inside the due week an appointed weekday reminds regardless of the
                            // interval.
                            if (weekDays.contains(sdf.format(thisDate))) {
                                return true;
                            }
                            if (contentConfigEntity.getLaterEveryNumber() == 1) {
                                return true;
                            }
                            long betweenWeek = DateUtils.betweenWeek(date, thisDate);
                            // Same remainder test as the daily case, applied to the week count
                            // from DateUtils.betweenWeek.
                            if (betweenWeek != 0 && betweenWeek % contentConfigEntity.getLaterEveryNumber() == contentConfigEntity.getLaterEveryNumber() - 1) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                        //每月提醒
                    } else if (contentConfigEntity.getLaterEveryType() == 3) {
                        // Only the values from getMonthByDate are compared for the same-month
                        // check, with no separate year check.
                        int month = DateUtils.getMonthByDate(date);
                        int thisMonth = DateUtils.getMonthByDate(thisDate);
                        int thisDayOfMonth = DateUtils.getDayOfMonth(thisDate);
                        //获取配置的提醒日
                        List<String> laterReminderDayList = Arrays.asList(contentConfigEntity.getLaterReminderDays().split(","));
                        if (laterReminderDayList.contains(String.valueOf(thisDayOfMonth))) {
                            if (month == thisMonth) {
                                return true;
                            }
                            if (contentConfigEntity.getLaterEveryNumber() == 1) {
                                return true;
                            }
                            long betweenMonth = DateUtils.betweenMonth(date, thisDate);
                            // Same remainder test, applied to the month count from
                            // DateUtils.betweenMonth.
                            if (betweenMonth != 0 && betweenMonth % contentConfigEntity.getLaterEveryNumber() == contentConfigEntity.getLaterEveryNumber() - 1) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the overdue checks, such as an unparsable deadline or null
                    // reminder days, yields false.
                    return false;
                }
            }
        }
        // Also reached when laterEveryType is not 1, 2 or 3.
        return false;
    }

    /**
     * Returns the cell's date in dateFormat, or null when it has none. An empty dateFormat accepts
     * any non-null cell and returns the current time. "macroDate" reads the first time element's
     * datetime attribute as yyyy-MM-dd; other formats parse the text only when the cell has no
     * time element. notValidateEmpty true makes an empty cell return the current time, so blank
     * cells pass as dates.
     */
    public static Date verifyTdElement(Element element, String dateFormat, boolean notValidateEmpty) {
        if (null == element) return null;
        Date date = null;
        Elements times = element.getElementsByTag("time");
        if (StringUtils.isEmpty(dateFormat)) {
            date = new Date();
        } else if ("macroDate".equals(dateFormat)) {
            if (times.size() > 0) {
                String tdDate = times.get(0).attr("datetime");
                date = DateUtils.parseDate(tdDate, "yyyy-MM-dd");
            } else if (StringUtils.isEmpty(element.text()) && notValidateEmpty) {
                date = new Date();
            } else if (times.size() == 0) {
                return null;
            }
        } else {
            if (times.size() == 0) {
                String tdDate = element.text();
                if (StringUtils.isNotEmpty(dateFormat)) {
                    // char 160 is the non-breaking space; it is removed before trim() because
                    // trim() does not strip it.
                    String text = tdDate.replace(String.valueOf((char) 160), "").trim();
                    if (StringUtils.isNotEmpty(text)) {
                        date = DateUtils.parseDate(text, dateFormat.trim());
                    } else {
                        if (notValidateEmpty) {
                            date = new Date();
                        }
                    }
                } else {
                    date = new Date();
                }

            }
        }
        return date;
    }

    /**
     * Reports whether a cell carries no usable value; a null cell is empty. A cell with a time
     * element whose datetime parses as yyyy-MM-dd is not empty. Without a time element, a cell
     * whose text is empty or only spaces and non-breaking spaces is empty.
     */
    public static boolean isNull(Element element) {
        if (null == element) {
            return true;
        }
        Date date = null;
        Elements times = element.getElementsByTag("time");
        if (times.size() > 0) {
            String tdDate = times.get(0).attr("datetime");
            if (DateUtils.parseDate(tdDate, "yyyy-MM-dd") != null) {
                return false;
            } else {
                return StringUtils.isNotEmpty(tdDate);
            }
        } else if (StringUtils.isEmpty(element.text())) {
            return true;
        } else if (times.size() == 0) {
            String tdDate = element.text();
            LOGGER.warn("tDate: " + tdDate);
            String text = tdDate.replace(String.valueOf((char) 160), "").trim();
            if (StringUtils.isNotEmpty(text)) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Tries the formats in list order and returns the first one the cell satisfies, or null if
     * none does or the cell is null. "macroDate" needs a time element with a yyyy-MM-dd datetime;
     * any other format needs a cell without time elements whose cleaned text parses, so when two
     * formats both parse, the one listed earlier wins.
     */
    public static String verifyTdElement(Element element, List<String> timeFormat) {
        if (element == null) {
            return null;
        }

        Elements times = element.getElementsByTag("time");
        for (String dateFormat : timeFormat) {
            if ("macroDate".equals(dateFormat)) {
                if (!times.isEmpty()) {
                    String tdDate = times.get(0).attr("datetime");
                    Date date = DateUtils.parseDate(tdDate, "yyyy-MM-dd");
                    if (date != null) {
                        return dateFormat;
                    }
                }
            } else {
                if (times.isEmpty()) {
                    String text = element.text().replace(String.valueOf((char) 160), "").trim();
                    if (StringUtils.isNotEmpty(text)) {
                        Date date = DateUtils.parseDate(text, dateFormat.trim());
                        if (date != null) {
                            return dateFormat;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Works like verifyTdElement with a format but has no empty-format shortcut: a null dateFormat
     * with non-empty cell text throws NullPointerException at trim(), and an empty one is handed
     * to DateUtils.parseDate. getPageReminderTimeData calls it with the config's stored format.
     */
    public static Date verifyDateElement(Element element, String dateFormat, boolean notValidateEmpty) {
        if (null == element) return null;
        Date date = null;
        Elements times = element.getElementsByTag("time");
        if ("macroDate".equals(dateFormat)) {
            if (times.size() > 0) {
                String tdDate = times.get(0).attr("datetime");
                date = DateUtils.parseDate(tdDate, "yyyy-MM-dd");
            } else if (StringUtils.isEmpty(element.text()) && notValidateEmpty) {
                date = new Date();
            } else if (times.size() == 0) {
                return null;
            }
        } else {
            if (times.size() == 0) {
                String tdDate = element.text();
                String text = tdDate.replace(String.valueOf((char) 160), "").trim();
                if (StringUtils.isNotEmpty(text)) {
                    date = DateUtils.parseDate(text, dateFormat.trim());
                } else {
                    if (notValidateEmpty) {
                        date = new Date();
                    }
                }
            }
        }
        return date;
    }

    /**
     * Gathers the distinct header texts from the first row of every table in the rendered page; a
     * null ID or a missing page gives an empty set. Unlike the reminder scan, the document is not
     * passed through Utils.getTables.
     */
    public static Set<String> getPageAllTableTh(Long pageId) {
        PageManager pageManager = DsdApp.getBean(PageManager.class);
        Set<String> ths = new HashSet<>();

        if (pageId == null) return ths;
        AbstractPage page = pageManager.getAbstractPage(pageId);

        if (page == null) return ths;
        String renderHtml = getRenderHtml(page);
        Document document = Jsoup.parse(renderHtml);
        Elements tables = document.getElementsByTag("table");
        for (Element table : tables) {
            Element tbody = null;
            if (table.getElementsByTag("tbody").size() > 0) {
                tbody = table.getElementsByTag("tbody").get(0);
            }
            if (tbody != null) {
                Elements trs = tbody.getElementsByTag("tr");
                if (trs != null && trs.size() > 0) {
                    Element titleTr = trs.get(0);
                    Elements ths2 = titleTr.getElementsByTag("th");
                    ths.addAll(ths2.stream().map(Element::text).collect(Collectors.toSet()));
                }
            }
        }
        return ths;
    }

    /**
     * Finds the date format used under one header or several comma-separated headers, testing
     * cells against the globally configured formats. For one header the first data cell that
     * matches any format decides. For several, each header keeps the first format found, and a
     * result comes back only when all headers that appeared agree; headers found in no table are
     * left out of the comparison.
     */
    public static String columnsFormat(String contentString, String thName) {
        GlobalConfigService globalConfigService = DsdApp.getBean(GlobalConfigService.class);
        List<String> timeFormat = globalConfigService.getTimeFormat();
        Document document = org.jsoup.Jsoup.parse(contentString);
        Elements tables = document.getElementsByTag("table");
        Utils.getTables(document);

        // thName is split without trimming, and a name with no comma takes the single-header path.
        List<String> thNames = Arrays.asList(thName.split(","));
        boolean isMulti = thNames.size() > 1;

        // 使用 HashMap 跟踪日期格式的单一值
        HashMap<String, String> formats = new HashMap<>();

        for (Element table : tables) {
            Elements tbodys = table.getElementsByTag("tbody");
            if (!tbodys.isEmpty()) {
                Element tbody = tbodys.get(0);
                Elements trs = tbody.getElementsByTag("tr");

                if (trs.size() > 1) {
                    for (int i = 1; i < trs.size(); i++) {
                        Element tr = trs.get(i);
                        Elements tds = tr.getElementsByTag("td");

                        for (int j = 0; j < tds.size(); j++) {
                            String th = trs.get(0).getElementsByTag("th").eq(j).text();

                            if (isMulti) {
                                // 多个表头的情况下
                                if (thNames.contains(th)) {
                                    // HashMap.putIfAbsent also replaces a null value, so a header
                                    // whose first cells match no format still takes the format of
                                    // its first matching cell.
                                    String columnsFormat = verifyTdElement(tds.get(j), timeFormat);
                                    //每个表头只记录首个单元格的格式
                                    formats.putIfAbsent(th, columnsFormat);
                                    // 各表头格式不同时最终返回null
                                }
                            } else {
                                // 单个表头的情况下
                                if (Objects.equals(th, thName)) {
                                    String columnsFormat = verifyTdElement(tds.get(j), timeFormat);
                                    if (columnsFormat != null) {
                                        // The single-header path ends at the first match; if there
                                        // is none, the empty map below gives null.
                                        return columnsFormat;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 如果所有格式都是同一值，则返回这个值；否则返回null
        return checkIfAllValuesAreSame(formats);
    }

    // 检查 HashMap 中的所有值是否相同
    public static String checkIfAllValuesAreSame(Map<String, String> map) {
        // 首先确保 map 不为 null，不为空，且所有的值都不为 null
        if (map == null || map.isEmpty() || !checkIfAllValuesAreNotNull(map)) {
            return null;
        }

        // 获取第一个值作为参考
        Collection<String> values = map.values();

        String firstValue = values.iterator().next(); // 可以安全地使用 next()

        // 检查所有值是否与第一个值相同
        for (String value : values) {
            // Since every value must equal the first, HashMap iteration order does not change the
            // result.
            if (!value.equals(firstValue)) {
                return null;
            }
        }
        return firstValue;
    }

    // 检查 HashMap 中的所有值是否都不为 null
    public static boolean checkIfAllValuesAreNotNull(Map<String, String> map) {
        if (map == null) {
            return false;
        }
        // An empty map returns true; checkIfAllValuesAreSame rejects emptiness on its own.
        for (String value : map.values()) {
            if (value == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * 找到表头是用户类型的列
     */
    public static Boolean getUserColumnsFromContentString(Long pageId, String contentString, Set<ColumnTarget> resultSet) {
        // Adds each header whose column has a cell that verifyTdUserElement accepts, tagged as not
        // configured, using the same header-by-position rule as parseColumnsFromContentString.
        boolean flag = false;
        Document document = Jsoup.parse(contentString);
        Elements tables = document.getElementsByTag("table");
        Utils.getTables(document);
        for (Element table : tables) {
            Elements tbodys = table.getElementsByTag("tbody");
            if (tbodys.size() > 0) {
                Element tbody = tbodys.get(0);
                Elements trs = tbody.getElementsByTag("tr");
                if (trs.size() > 1) {
                    for (int i = 1; i < trs.size(); i++) {
                        Element tr = trs.get(i);
                        Elements tds = tr.getElementsByTag("td");
                        for (int j = 0; j < tds.size(); j++) {
                            // Only data rows are checked; a cell counts when its first link
                            // carries a data-username attribute.
                            if(verifyTdUserElement(tds.get(j))){
                                String th = trs.get(0).getElementsByTag("th").eq(j).text();
                                if (StringUtils.isNotEmpty(th)) {
                                    String thName = trs.get(0).getElementsByTag("th").eq(j).text();
                                    resultSet.add(new ColumnTarget(thName, false));
                                } else {
                                    flag = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Only the first a element is inspected, so a cell whose first link lacks data-username is
     * rejected even if a later link carries it.
     */
    private static boolean verifyTdUserElement(Element element) {
        if (null == element) return false;
        Elements times = element.getElementsByTag("a");
        if ( times!= null && !times.isEmpty()) {
            return times.get(0).hasAttr("data-username");
        }
        return false;
    }
}
