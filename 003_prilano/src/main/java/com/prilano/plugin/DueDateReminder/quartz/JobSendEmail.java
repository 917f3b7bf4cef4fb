/*
 * Runs as a scheduled job that sends due-date reminders for one page or table configuration by
 * email, WeChat and Slack, in that order. runJob takes a cluster-wide lock and checks the license.
 * It reads the configuration ID from the end of the job ID, loads that configuration and its
 * recipient user keys, and stops unless the configuration is enabled. Each channel method walks
 * the recipients and skips those on the block list for this configuration. It builds a per-user
 * message with getColumnHtmlMap for table reminders, which counts matched rows, or with
 * getPageHtmlMap for page reminders, which is gated by the selected remind rules. One timestamp
 * taken at the start of the run is passed to every channel, so all of them compute day counts
 * against the same instant.
 */
package com.prilano.plugin.DueDateReminder.quartz;

import com.alibaba.fastjson2.JSON;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.user.GroupManager;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.WeChatDescEntity;
import com.prilano.plugin.DueDateReminder.ao.service.BlackReminderService;
import com.prilano.plugin.DueDateReminder.ao.service.RemindRuleService;
import com.prilano.plugin.DueDateReminder.ao.service.WeChatDescService;
import com.prilano.plugin.DueDateReminder.ao.service.impl.SlackConfigServiceImpl;
import com.prilano.plugin.DueDateReminder.bean.DateAndTimeBean;
import com.prilano.plugin.DueDateReminder.bean.GlobalConfigBean;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;
import com.prilano.plugin.DueDateReminder.bean.SlackSendJson;
import com.prilano.plugin.DueDateReminder.bean.TableReminderRow;
import com.prilano.plugin.DueDateReminder.bean.WeChatDescBean;
import com.prilano.plugin.DueDateReminder.constants.CommonEnum;
import com.prilano.plugin.DueDateReminder.constants.EmailReceiverEnum;
import com.prilano.plugin.DueDateReminder.converter.GlobalConfigConverter;
import com.prilano.plugin.DueDateReminder.converter.RemindRuleConverter;
import com.prilano.plugin.DueDateReminder.license.SecretKeyManager;
import com.prilano.plugin.DueDateReminder.utils.BeanFactory;
import com.prilano.plugin.DueDateReminder.utils.ContentConfigUtils;
import com.prilano.plugin.DueDateReminder.utils.ContentParser;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.DsdUtil;
import com.prilano.plugin.DueDateReminder.utils.TimeZoneUtils;
import com.prilano.plugin.DueDateReminder.utils.UserUtil;
import com.prilano.plugin.DueDateReminder.utils.Utils;
import com.prilano.plugin.DueDateReminder.utils.email.EmailUtil;
import com.prilano.plugin.DueDateReminder.utils.slack.SlackUtil;
import com.prilano.plugin.DueDateReminder.utils.weChat.WeChatUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 页面提醒 和 表格提醒 - 发送 邮件、企业微信消息、Slack 消息。
 * 定时任务
 */
@AllArgsConstructor
public class JobSendEmail implements JobRunner {
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /**
     * Shared minute-precision pattern. It formats log timestamps and parses both the configured
     * remind date and time and the zone-converted table cell dates, so the two sides of every
     * day-count subtraction carry no seconds.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final ClusterManager clusterManager;

    /**
     * The lock name is one constant and does not include the configuration ID, so every run of
     * this job, on any node and for any configuration, waits on the same lock and runs one at a
     * time.
     */
    private static final String LOCK_NAME = "com.prilano.plugin.dateReminder.jobLocked";

    private final ClusterLockService clusterLockService;

    //数据库事务
    private final TransactionTemplate transactionTemplate;
    /**
     * ActiveObjects handle, always passed together with transactionTemplate to the
     * ContentConfigUtils lookups for configuration and global template entities.
     */
    private final ActiveObjects ao;
    /**
     * Supplies the license manager and the block-list, remind-rule, Slack-config and
     * WeChat-description services; each is fetched from it at the point of use instead of being
     * held in a field.
     */
    private final BeanFactory beanFactory;
    /**
     * Handed to UserUtil so that group recipients in the configuration can be expanded into
     * individual user keys.
     */
    private final GroupManager groupManager;

    @Override
    @SneakyThrows
    @Nullable
    @ParametersAreNonnullByDefault
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // lock() below blocks with no timeout until any other run holding this name finishes; the
        // finally block releases it even when a channel throws, so one failed run cannot hold up
        // later ones.
        Lock lock = clusterLockService.getLockForName(LOCK_NAME);

        lock.lock();
        try {
            LOGGER.warn(">>> 【定时任务 JobSendEmail】 页面提醒 和 表格提醒 - 发送 邮件、企业微信消息、Slack 消息。" + simpleDateFormat.format(new Date()));
            LOGGER.warn(">>> jobId：" + jobRunnerRequest.getJobId());
            SecretKeyManager secretKeyManager = beanFactory.getSecretKeyManager();
            // With an invalid license nothing is sent, but the job still reports success, so the
            // scheduler does not record a failure.
            if(secretKeyManager.isValidLicense()){
                LOGGER.debug("有许可！");
                // Captured once and passed to every channel, so email, WeChat and Slack agree on
                // days remaining even if sending takes minutes.
                Date thisDate = new Date();
                String jobId= jobRunnerRequest.getJobId().toString();
                // jobId 最后一个 "-" 之后是配置 ID
                String configId = jobId.substring(jobId.lastIndexOf("-") + 1);
                // For a job ID ending in "-42", the substring is "42". With no dash, lastIndexOf
                // returns -1 and the whole ID is parsed. A non-numeric suffix makes Long.valueOf
                // throw, which leaves runJob after the finally block unlocks.
                ContentConfigEntity contentConfigEntity = ContentConfigUtils.getContentConfigById(transactionTemplate, ao, Long.valueOf(configId));

                if (contentConfigEntity != null) {
                    LOGGER.debug("contentConfigEntity 不为空！");
                    // Only the "usersKey" entry is read; that one set of user keys is the
                    // recipient list for all three channels.
                    Map<String, Set<String>> map = UserUtil.getUserEmailByUserKeyAndCrowd(contentConfigEntity, groupManager);
                    Set<String> usersKey = map.get("usersKey");

                    PageManager pageManager = (PageManager) ComponentLocator.getComponent(PageManager.class);
                    AbstractPage abstractPage = pageManager.getAbstractPage(contentConfigEntity.getPageId());

                    // Only a configuration flagged 1 sends anything; any other value falls through
                    // to a success response with no messages.
                    if (contentConfigEntity.getEnable() == 1) {
                        LOGGER.warn("发送 email..........");
                        // The email template configuration is loaded here, and the WeChat one is
                        // loaded separately below, because each channel's "enable" flag lives in
                        // its own global config entity.
                        GlobalConfigEntity g2 = ContentConfigUtils.getGlobalConfigTemplate(transactionTemplate, ao);

                        //页面提醒 / 表格提醒
                        //发送邮件
                        columnAndPageSendEmail(contentConfigEntity, thisDate, g2, usersKey, abstractPage);

                        LOGGER.warn("发送企业微信..........");

                        GlobalConfigEntity g3 = ContentConfigUtils.getGlobalConfigEnterRiseWeChatTemplate(transactionTemplate, ao);

                        //页面提醒 / 表格提醒
                        //发送企业微信
                        columnAndPageSendWeChat(usersKey, abstractPage, g3, contentConfigEntity, thisDate);

                        // Slack is gated on the global switch here and again inside pageSendSlack,
                        // where the recipient set must also be non-empty.
                        SlackConfigServiceImpl slackConfigService = beanFactory.getSlackConfigService();
                        SlackConfigEntity slackConfig = slackConfigService.getSlackConfig();
                        if (slackConfig != null && slackConfig.getSwitchState() == 1) {
                            LOGGER.warn("发送 Slack..........");
                            //页面提醒 / 表格提醒
                            //发送 Slack 消息
                            pageSendSlack(contentConfigEntity, thisDate, usersKey, abstractPage);
                            LOGGER.warn("发送 Slack 完成..........");
                        }
                    }
                }
            }else {
                LOGGER.warn("没有许可！");
                LOGGER.error(">>> The license of Date Reminder for Confluence is invalid. Stop sending reminders.");
            }
            // Success is returned whether or not any message went out; only exceptions escaping
            // the channel methods end the run differently.
            return JobRunnerResponse.success();
        } finally {
            lock.unlock();
            LOGGER.debug("释放锁！！！");
        }
    }

    //页面提醒 / 表格提醒
    @SneakyThrows
    private void columnAndPageSendEmail(ContentConfigEntity contentConfigEntity,
                                         Date thisDate,
                                         GlobalConfigEntity g2,
                                         Set<String> userKeySet,
                                         AbstractPage abstractPage) {
        // The outer catch rethrows unchanged, so an error outside the per-user catch ends the
        // whole run, and the WeChat and Slack steps after this call are not reached. Per-user
        // failures are logged and the loop moves to the next recipient.
        try {
            LOGGER.warn("PRILANO ----------- 表格提醒、页面提醒 - 发送邮件  columnAndPageSendEmail()");
            LOGGER.warn("PRILANO ----------- 收件人：" + userKeySet);
            // Both conditions must hold: the reminder plugin itself is enabled, and the email
            // template config has "enable" true. A missing flag counts as off.
            Boolean enable = Utils.getPluginStateWhetherEnable("com.prilano.plugin.DueDateReminder");
            UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
            GlobalConfigBean globalConfigBean = GlobalConfigConverter.convert2Bean(g2);
            JSONObject configValueProperty = Utils.getConfigValueProperty(globalConfigBean);
            Boolean emailEnable = (Boolean) configValueProperty.get("enable");
            if (enable && (emailEnable != null && emailEnable)) {
                for (String userKey : userKeySet) {
                        // The block-list check is keyed by user and configuration ID, so a user
                        // who chose not to be reminded for this configuration is skipped without
                        // affecting other configurations.
                        BlackReminderService blackReminderService = beanFactory.getBlackReminderService();
                        if (blackReminderService.blackReminderExistInPageOrColumnValid(userKey, contentConfigEntity.getID())) {
                            continue;
                        }
                        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
                        // Users with no account or a blank address are logged and skipped; when
                        // the user is null the log line prints "null".
                        if (user != null && user.getEmail() != null && StringUtils.isNotEmpty(user.getEmail())) {
                            try {
                                // The configuration's target type picks table or page rendering. A
                                // type matching neither constant sends nothing and logs nothing
                                // for this user.
                                if (CommonEnum.REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                                    LOGGER.warn("PRILANO ----------- 发送表格提醒 邮件" + simpleDateFormat.format(new Date()));
                                    // If the template lookup returned null, the map is empty and
                                    // parseInt(null) throws; the per-user catch logs it and the
                                    // loop continues.
                                    Map<String, String> columnHtml = getColumnHtmlMap(1, contentConfigEntity, thisDate, abstractPage, user, "mail");
                                    if (Integer.parseInt(columnHtml.get("rowCount")) > 0) {
                                        // The query string is handed to EmailUtil. Its shape
                                        // matches the no-remind links built in getColumnHtmlMap
                                        // and getPageHtmlMap: type=2 marks a table reminder and
                                        // type=1 a page reminder.
                                        String suffix = "?param=follow" + "&userKey=" + userKey + "&type=2&" + "contentConfigId=" + contentConfigEntity.getID();
                                        EmailUtil.sendMail(user, columnHtml.get("subject"), columnHtml.get("bodyHtml"), suffix, columnHtml.get("emailSubject"), abstractPage.getTitle());
                                    }
                                } else if (CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                                    LOGGER.warn("PRILANO ----------- 发送页面提醒 邮件" + simpleDateFormat.format(new Date()));
                                    Map<String, String> pageHtml = getPageHtmlMap(1, contentConfigEntity, thisDate, abstractPage, user, "mail");
                                    // Page reminders go out only when the selected remind rules
                                    // accept the current time; getPageHtmlMap still builds the
                                    // body when they do not, so this check is what suppresses
                                    // sending.
                                    if ("true".equals(pageHtml.get("remind"))) {
                                        String suffix = "?param=follow" + "&userKey=" + userKey + "&type=1&" + "contentConfigId=" + contentConfigEntity.getID();
                                        EmailUtil.sendMail(user, pageHtml.get("subject"), pageHtml.get("bodyHtml"), suffix, pageHtml.get("emailSubject"), abstractPage.getTitle());
                                    }
                                }
                            } catch (Exception e) {
                                // The per-user catch keeps one bad address or template error from
                                // stopping the other recipients.
                                LOGGER.error("Sending email failed! email: " + user.getEmail());
                                LOGGER.error(e);
                            }
                        } else {
                            LOGGER.error("Sending email failed! User does not exists or email is null: " + user);
                        }
                }
            } else {
                LOGGER.error("Please enable the Date Reminder for Confluence plugin.");
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * 发送表格HTML以及当前用户在此页面等信息，在解析邮件模版的时候变量替换
     *
     * @param spaceAndPageIsUrl 空间名和页面名是否替换为链接
     */
    private String replaceText(String text, AbstractPage abstractPage, ConfluenceUser confluenceUser, boolean spaceAndPageIsUrl) {
        // Replaces each variable only when the text contains it. In link mode (true), space and
        // page become HTML anchors with escaped names and the user name is HTML-escaped. In plain
        // mode (false), used for the WeChat card body, raw names are inserted. A null page gives
        // fixed fallback text; a null user leaves the user variable in place.
        String baseUrl = ((SystemInformationService) ComponentLocator.getComponent(SystemInformationService.class)).getConfluenceInfo().getBaseUrl();
        // 用户
        if (text.contains(EmailReceiverEnum.USER.getVariable()) && confluenceUser != null) {
            String fullName = spaceAndPageIsUrl ? StringEscapeUtils.escapeHtml4(confluenceUser.getFullName()) : confluenceUser.getFullName();
            text = Utils.replaceVariable(text, EmailReceiverEnum.USER.getVariable(), fullName);
        }
        // 空间
        if (text.contains(EmailReceiverEnum.SPACE_NAME.getVariable())) {
            String spaceName;
            if (abstractPage != null) {
                if (spaceAndPageIsUrl) {
                    // The href is built from the configured base URL plus the space's own URL path
                    // and is written without quotes around it.
                    String url = baseUrl + abstractPage.getSpace().getUrlPath();
                    spaceName = "<a target=\"_blank\" href=" + url + ">" + StringEscapeUtils.escapeHtml4(abstractPage.getSpace().getName()) + "</a>";
                } else {
                    spaceName = abstractPage.getSpace().getName();
                }
            } else {
                spaceName = "页面不存在";
            }
            text = Utils.replaceVariable(text, EmailReceiverEnum.SPACE_NAME.getVariable(), spaceName);
        }
        // 页面
        if (text.contains(EmailReceiverEnum.PAGE_NAME.getVariable())) {
            String title;
            if (abstractPage != null) {
                if (spaceAndPageIsUrl) {
                    String url = baseUrl + abstractPage.getUrlPath();
                    title = "<a target=\"_blank\" href=" + url + ">" + StringEscapeUtils.escapeHtml4(abstractPage.getTitle()) + "</a>";
                } else {
                    title = abstractPage.getTitle();
                }
            } else {
                title = "页面不存在";
            }
            text = Utils.replaceVariable(text, EmailReceiverEnum.PAGE_NAME.getVariable(), title);
        }

        // Every double quote in the result, including those in the anchor markup above and in the
        // template, becomes backslash-quote; for example target="_blank" is returned as
        // target=\"_blank\".
        return text.replace("\"", "\\\"");
    }

    /**
     * 获取邮件模板内容和邮件主题
     */
    private JSONObject getEmailOrWeComTemplate(ConfluenceUser confluenceUser) {
        // Email and WeChat both use this one per-user default template; callers read its "body"
        // key, and getTitleAndBody also reads an optional "subject".
        return EmailUtil.getDefaultEmailOrWeComTemplateByPageReminder(confluenceUser);
    }

    /**
     * 获取解析邮件模版的表格内容，发送表格提醒时使用
     *
     * @param sendType            发送类型：1：邮件 ，2：微信消息，3：Slack
     */
    public Map<String, String> getColumnHtmlMap(int sendType, ContentConfigEntity contentConfigEntity, Date thisDate, AbstractPage abstractPage, ConfluenceUser user, String target) {
        // Builds one user's table-reminder message and returns it in a map with the keys subject,
        // body, bodyHtml, rowCount and emailSubject. sendType 3 (Slack) only drops the header
        // icon, and target "weChat" only adds the no-remind link. When no template is found, the
        // map comes back empty.
        Map<String, String> map = new HashMap<>(10);
        JSONObject emailTemplateJSON = null;
        String baseUrl = ((SystemInformationService) ComponentLocator.getComponent(SystemInformationService.class)).getConfluenceInfo().getBaseUrl();
        // Uses abstractPage without a null check, so this method needs the configured page to
        // exist.
        String emailSubject = DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.title") + abstractPage.getTitle();
        // All three branches fetch the same template; a sendType other than 1, 2 or 3 leaves it
        // null, and the method returns an empty map.
        if (sendType == 1) {
            emailTemplateJSON = getEmailOrWeComTemplate(user);
        } else if (sendType == 2) {
            emailTemplateJSON = getEmailOrWeComTemplate(user);
        } else if (sendType == 3) {
            emailTemplateJSON = getEmailOrWeComTemplate(user);
        }
        //解析表格的数据
        Map<Integer, TableReminderRow> tableIdOfReminderRowMap = ContentParser.getPageReminderTimeData(contentConfigEntity, thisDate);
        //拼装html通过邮件发送
        int rowCount = 0;
        // rowCount sums matched rows over every table; for two tables with 3 and 0 matching rows
        // it is 3, and callers send only when it is above zero.
        Set<Map.Entry<Integer, TableReminderRow>> entries = tableIdOfReminderRowMap.entrySet();
        for (Map.Entry<Integer, TableReminderRow> entry : entries) {
            rowCount += entry.getValue().getRowDataList().size();
        }
        if (emailTemplateJSON != null) {
            // Only the body of this pair is used; the subject placed in the map comes from a fixed
            // i18n key instead of the template subject.
            Map<String, String> titleAndBody = getTitleAndBody(emailTemplateJSON, abstractPage, user);
            String subject = DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.pageAndTableReminderContentSubject");
            String body = titleAndBody.get("body");
            StringBuilder template = new StringBuilder();
            template.append("<div>" + body + "</div>");
            template.append("<br/>");
            template.append("<div style=\"padding-top:8px;color:#777;\"><b>" + DsdUtil.i18nByUser(user, "com.prilano.plugin.RelatedContent") + ":</b></div><br/>");
            tableIdOfReminderRowMap.forEach((id, reminderRow) -> {
                List<Elements> rowDataList = reminderRow.getRowDataList();
                Elements rowTh = reminderRow.getRowTh();
                // A table with no matched rows adds no markup at all, so only tables that have
                // something due appear in the message.
                if (rowDataList.size() > 0) {
                    template.append("<div style=\"margin: 10px 0px;\">");
                    template.append("<table border=1 cellpadding=0 cellspacing=0 style='text-align:center;'>");
                    if (rowTh != null && rowTh.size() > 0) {
                        template.append("<tr>");
                        for (Element th : rowTh) {
                            //标识此列是被提醒的列，就加上提醒图标，好区别
                            if (th.getElementsByTag("span").size() > 0 && th.getElementsByTag("span").hasClass("remindColumn")) {
                                // Slack 消息不附加图片
                                if(sendType == 3){
                                    template.append("<th style='border: 1px solid;padding: 5px;'>" + StringEscapeUtils.escapeHtml4(th.text()) + "</th>");

                                }else{
                                    // Header cells whose span carries class remindColumn get the
                                    // reminder icon from Utils.readImage() inline as the image
                                    // source, so readers can spot the date column.
                                    template.append("<th style='border: 1px solid;padding: 5px;'>" + StringEscapeUtils.escapeHtml4(th.text()) + "<div><img  src='" + Utils.readImage() + "' /></div></th>");
                                }
                            } else {
                                template.append("<th style='border: 1px solid;padding: 5px;'>" + StringEscapeUtils.escapeHtml4(th.text()) + "</th>");
                            }
                        }
                        template.append("</tr>");
                    }
                    for (Elements elements : rowDataList) {
                        // tdNum is the zero-based cell position in the row, compared with the
                        // header indexes in getThIndex to find cells in remind columns.
                        int tdNum = 0;
                        template.append("<tr>");
                        for (Element element : elements) {
                            //判断该td是否是被提醒的 加上提醒日期到期的文字说明
                            if (reminderRow.getThIndex().contains(tdNum)) {
                                // Parses the cell with the configuration's own date format; a null
                                // result means the cell holds no date, so it is rendered plain.
                                Date state = ContentParser.verifyDateElement(element, contentConfigEntity.getDateTimeFormat(), false);
                                if (state != null) {

                                    //提醒时间先转到创建者时区，再与单元格日期组合后转回服务器时区
                                    DateAndTimeBean dateAndTimeBean1 = TimeZoneUtils.parse2TargetTimeZone(contentConfigEntity.getRemindDate() + " " + contentConfigEntity.getReminderTime(), TimeZoneUtils.getConfluenceServerTimeZoneId(), TimeZoneUtils.getUserTimeZoneId(contentConfigEntity.getCreator()));
                                    // Only the time part is kept. For example, a 09:00 server
                                    // remind time with a creator zone one hour ahead yields
                                    // "10:00", which is joined to the cell's date below.
                                    String remindTime_userTimeZone = dateAndTimeBean1.getTime();

                                    // The cell date plus the creator-zone remind time is converted
                                    // back into server time. In the example, the cell date at
                                    // 10:00 creator time becomes 09:00 server time on that date.
                                    DateAndTimeBean dateAndTimeBean = TimeZoneUtils.parse2TargetTimeZone(new SimpleDateFormat("yyyy-MM-dd").format(state) + " " + remindTime_userTimeZone, TimeZoneUtils.getUserTimeZoneId(contentConfigEntity.getCreator()), TimeZoneUtils.getConfluenceServerTimeZoneId());
                                    Date parse = null;
                                    try {
                                        // On a parse failure the trace is printed and parse stays
                                        // null, so the getTime call below throws; email and WeChat
                                        // callers catch that per user.
                                        parse = simpleDateFormat.parse(dateAndTimeBean.getDate() + " " + dateAndTimeBean.getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    Long from = parse.getTime();
                                    // Formatting and re-parsing thisDate through the minute
                                    // pattern drops its seconds and milliseconds, so both
                                    // timestamps are compared at minute precision.
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    String thisDate_format = sdf2.format(thisDate);
                                    Date thisDate_parse = null;
                                    try {
                                        thisDate_parse = sdf2.parse(thisDate_format);

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    long to = thisDate_parse.getTime();


                                    // Integer division truncates toward zero: 36 hours ahead gives
                                    // 1, 23 hours ahead gives 0, 23 hours past also gives 0 (shown
                                    // as due), and 25 hours past gives -1. The millisecond-per-day
                                    // constant, 86,400,000, fits in an int.
                                    int days = (int) ((from - to) / (1000 * 60 * 60 * 24));
                                    // Only cells the parser tagged with reminderTd get the due or
                                    // overdue note; other date cells in a remind column render as
                                    // plain text.
                                    if (element.hasAttr("reminderTd")) {
                                        // Zero or more days shows a green "due in N days" note; a
                                        // negative count shows its absolute value in red as
                                        // overdue. Unlike the page reminder, no extra day is added
                                        // for leftover hours.
                                        if (days >= 0) {
                                            template.append("<td style='border: 1px solid;padding: 5px;text-align: center;'>" + Utils.textCheck(element) + "<br/>"
                                                    + " <span style='color:#9a9a9a;font-size:16px'>(" +
                                                    DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateOne") + "<span style='color:#079809;font-size:16px'>" + days + "</span> " +
                                                    DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateOne-Two") +
                                                    DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDays") + " )</span>" + "</td>");
                                        } else {
                                            template.append("<td style='border: 1px solid;padding: 5px;text-align: center;'>" + Utils.textCheck(element) + "<br/><span style='color:#9a9a9a;font-size:16px'> (" +
                                                    DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateTwo") + "<span style='color:red;font-size:16px'>" + Math.abs(days) + "</span> " +
                                                    DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateDay") + " )</span>" + "</td>");
                                        }
                                    } else {
                                        template.append("<td style='border: 1px solid;padding: 5px;text-align: center;'>").append(Utils.textCheck(element)).append("</td>");
                                    }
                                } else {
                                    template.append("<td style=\"border: 1px solid;padding: 5px;\">" + Utils.textCheck(element) + "</td>");
                                }
                            } else {
                                //非提醒列的td
                                template.append("<td style=\"border: 1px solid;padding: 5px;\">" + Utils.textCheck(element) + "</td>");
                            }
                            // The counter advances for every cell, including non-date ones, so
                            // indexes stay aligned with header positions.
                            tdNum++;
                        }
                    }
                    template.append("</table>");
                }


            });

            // Only WeChat messages get an inline no-remind link here, with type=2 marking a table
            // reminder. Email gets its link through the suffix passed to EmailUtil, and Slack gets
            // none.
            if (target.equals("weChat")) {
                // 不再提醒链接
                String iframeUrl = baseUrl + "/plugins/servlet/dueDateReminder/black-add-report.html" +
                        "?param=follow" + "&userKey=" + user.getKey().getStringValue() + "&type=2&" + "contentConfigId=" + contentConfigEntity.getID();
                template.append("</div>");
                template.append("<p  style=\"text-align:center;margin:20px auto 14px auto\"><a style=\"font-size:12px;color:#999;white-space:nowrap;text-decoration:none\"  target=\"_blank\" href=\"" + iframeUrl + "\">" + DsdHelper.getI18nTextByUser("com.prilano.plugin.dueDateReminder.taskReminder.noRemind", user) + "</a></p>");
            } else {
                template.append("</div>");
            }


            // subject comes from the i18n key, body is the template body alone, and bodyHtml is
            // the full table markup.
            map.put("subject", subject);
            map.put("body", body);
            map.put("bodyHtml", template.toString());
            map.put("rowCount", String.valueOf(rowCount));
            map.put("emailSubject", emailSubject);
        }

        return map;
    }

    //页面提醒 / 表格提醒
    @SneakyThrows
    private void columnAndPageSendWeChat(Set<String> userKeySet,
                                          AbstractPage abstractPage,
                                          GlobalConfigEntity g3,
                                          ContentConfigEntity contentConfigEntity,
                                          Date thisDate) {
        // Needs the separate WeChat plugin enabled and the WeChat template config's "enable" flag.
        // A missing flag unboxes to a NullPointerException, which the outer catch rethrows and
        // which ends the run before Slack.
        try {
            Boolean weChatEnable = Utils.getPluginStateWhetherEnable("com.prilano.confluence.plugin.weChat-CF");
            GlobalConfigBean globalConfigBean = GlobalConfigConverter.convert2Bean(g3);
            JSONObject configValueProperty = Utils.getConfigValueProperty(globalConfigBean);
            Boolean enable = (Boolean) configValueProperty.get("enable");
            UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
            if (weChatEnable && enable) {
                // An empty recipient set is logged, so a configuration with no resolvable users
                // shows up in the log.
                if (userKeySet.size() > 0) {
                    for (String userKey : userKeySet) {
                            // Uses the same block-list check as email: the recipient is skipped
                            // for this configuration only.
                            BlackReminderService blackReminderService = beanFactory.getBlackReminderService();
                            if (blackReminderService.blackReminderExistInPageOrColumnValid(userKey, contentConfigEntity.getID())) {
                                continue;
                            }
                            // The user is not null-checked. A key with no user makes the next
                            // calls fail; the per-user catch logs it and the loop continues with
                            // the remaining recipients.
                            try {
                            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
                            // Builds the short card text from the same template in plain mode, so
                            // it holds names instead of HTML anchors.
                            String pageAndTableReminderBodyByWeComCard = getPageAndTableReminderBodyByWeComCard(abstractPage, user);
                            // The card title is a WeChat-specific i18n prefix followed by the page
                            // title.
                            String subject = DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.pageAndTableReminderContentSubject.weCom") + abstractPage.getTitle();

                            if (CommonEnum.REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                                // Target "weChat" makes the returned HTML include the no-remind
                                // link with type=2.
                                Map<String, String> columnHtmlMap = getColumnHtmlMap(2, contentConfigEntity, thisDate, abstractPage, user, "weChat");
                                if (Integer.parseInt(columnHtmlMap.get("rowCount")) > 0) {
                                    LOGGER.warn("PRILANO ----------- 企业微信发送了表格提醒！！！");
                                    String suffix = "?param=follow" + "&userKey=" + userKey + "&type=2&" + "contentConfigId=" + contentConfigEntity.getID();
                                    // The HTML is not sent directly. urlInit stores it and returns
                                    // a link to the stored copy, which goes in the message next to
                                    // the card text and the query suffix.
                                    WeChatUtil.sendWeChatRemind(userKey, 2, subject, pageAndTableReminderBodyByWeComCard, urlInit(columnHtmlMap.get("bodyHtml")), suffix);
                                }
                            } else if (CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                                // Page reminders are rendered with sendType 2 and target "weChat",
                                // so the body carries a no-remind link with type=1.
                                Map<String, String> pageHtmlMap = getPageHtmlMap(2, contentConfigEntity, thisDate, abstractPage, user, "weChat");
                                if ("true".equals(pageHtmlMap.get("remind"))) {
                                    LOGGER.warn("PRILANO ----------- 企业微信发送了页面提醒！！！");
                                    String suffix = "?param=follow" + "&userKey=" + userKey + "&type=1&" + "contentConfigId=" + contentConfigEntity.getID();
                                    WeChatUtil.sendWeChatRemind(userKey, 2, subject, pageAndTableReminderBodyByWeComCard, urlInit(pageHtmlMap.get("bodyHtml")), suffix);
                                }
                            }
                            } catch (Exception e) {
                                LOGGER.error("Sending WeChat message failed! userKey: " + userKey);
                                LOGGER.error(e);
                            }
                    }

                } else {
                    LOGGER.warn("userKeySet is empty");
                }

            } else if (!weChatEnable) {
                LOGGER.warn("WeChat Work for Confluence 插件不可用！");
            } else {
                LOGGER.warn("请启用 WeChat Work for Confluence 插件及其配置！");
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * 获取页面提醒的消息内容，发送邮件和微信消息时使用
     *
     * @param sendType            发送类型：1：邮件 ，2：微信消息
     */
    private Map<String, String> getPageHtmlMap(int sendType, ContentConfigEntity contentConfigEntity, Date thisDate, AbstractPage abstractPage, ConfluenceUser user, String target) throws ParseException {
        // Builds one user's page-reminder message. "remind" holds "true" or "false" from the
        // remind-rule check and is returned even when the rules fail; callers use it to decide
        // whether to send. When no template is found, the map is empty and "remind" reads as null,
        // so nothing is sent.
        Map<String, String> map = new HashMap<>(10);

        //获取配置的提醒日期和时间
        Date date = getConfigDateAndTime(contentConfigEntity);
        //计算当前日期距离配置日期的天数
        Map<String, Integer> dayAndTime = getDayAndTime(thisDate, date);
        // days and time are the whole days and whole hours from now until the configured remind
        // date and time, each truncated toward zero.
        Integer days = dayAndTime.get("days");
        Integer time = dayAndTime.get("time");
        String baseUrl = ((SystemInformationService) ComponentLocator.getComponent(SystemInformationService.class)).getConfluenceInfo().getBaseUrl();
        // Uses abstractPage without a null check, like getColumnHtmlMap.
        String emailSubject = DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.title") + abstractPage.getTitle();
        //获取适用的规则
        RemindRuleService remindRuleService = beanFactory.getRemindRuleService();

        //被选中的提醒规则
        List<RemindRuleBean> remindRuleBeanList = RemindRuleConverter.convert2BeanList(remindRuleService.getRemindRuleByIds(contentConfigEntity.getRuleCheckouts()));

        //验证提醒的时间是否通过被选中的规则,false表示不通过,true表示通过
        String rulePass = "true";
        // The rule check runs before the template is fetched, so "remind" reflects the rules, not
        // whether rendering succeeded.
        boolean condition = ContentParser.verifyDateByRemindRule(contentConfigEntity, remindRuleBeanList, date, thisDate, false);
        if (!condition) {
            rulePass = "false";

        }

        JSONObject emailTemplateJSON = null;
        // Only sendType 1 and 2 load a template; any other value yields an empty map.
        if (sendType == 1) {
            emailTemplateJSON = getEmailOrWeComTemplate(user);
        } else if (sendType == 2) {
            emailTemplateJSON = getEmailOrWeComTemplate(user);
        }

        if (emailTemplateJSON != null) {
            String subject = DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.pageAndTableReminderContentSubject");
            // The body is filled in link mode, and its newlines become <br/> so template line
            // breaks survive in HTML.
            String body = replaceText(emailTemplateJSON.get("body").toString(), abstractPage, user, true);

            if (body.contains("\n")) {
                body = body.replace("\n", "<br/>");
            }

            StringBuilder template = new StringBuilder();
            template.append("<div>" + body + "</div>");
            template.append("<br/>");
            template.append("<div style=\"padding-top:8px;color:#777;\"><b>" + DsdUtil.i18nByUser(user, "com.prilano.plugin.Remark") + ":</b></div><br/>");
            // Remarks are HTML-escaped because they come from user-entered configuration and are
            // placed inside markup.
            template.append("<div><b>" + StringEscapeUtils.escapeHtml4(contentConfigEntity.getRemarks()) + "</b></div></br>");
            // When any hours remain, a day is added. 30 hours ahead gives days 1 and time 30, so 2
            // is shown; 5 hours ahead shows 1; 5 hours past gives days 0 and time -5, so 0 is
            // shown; 30 hours past gives days -1, shown as 1 day overdue.
            if (days >= 0) {
                template.append("<div style='text-align:center;'> <span style='font-size:21px;'>" + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateOne") + "</span>" + "<span style='color:red;font-size:28px'>" + (time > 0 ? days + 1 : days) + "</span> "
                        + "<span style='font-size:21px;'> " + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateOne-Two") + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDays") + "</span></div>");
            } else {
                template.append("<div style='text-align:center;'><span style='font-size:21px;'>" + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateTwo") + "</span>" + "<span style='color:red;font-size:28px'>" + Math.abs(days) + "</span> "
                        + "<span style='font-size:21px;'> " + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateDay") + "</span></div>");
            }

            // WeChat page messages get the no-remind link with type=1, marking a page reminder.
            if (target.equals("weChat")) {
                // 不再提醒链接
                String iframeUrl = baseUrl + "/plugins/servlet/dueDateReminder/black-add-report.html" +
                        "?param=follow" + "&userKey=" + user.getKey().getStringValue() + "&type=1&" + "contentConfigId=" + contentConfigEntity.getID();
                template.append("<p  style=\"text-align:center;margin:20px auto 14px auto\"><a style=\"font-size:12px;color:#999;white-space:nowrap;text-decoration:none\"  target=\"_blank\" href=\"" + iframeUrl + "\">" + DsdHelper.getI18nTextByUser("com.prilano.plugin.dueDateReminder.taskReminder.noRemind", user) + "</a></p>");
            }


            // The map holds the i18n subject and both the bare template body and the full HTML, so
            // callers can choose either.
            map.put("subject", subject);
            map.put("body", body);
            map.put("bodyHtml", template.toString());
            map.put("remind", rulePass);
            map.put("emailSubject", emailSubject);
        }
        return map;
    }


    public String urlInit(String bodyHtml) {
        // Each call stores the HTML as a new description record, one per user per send, and builds
        // a servlet URL from the new record's ID.
        WeChatDescService weChatDescService = beanFactory.getWeChatDescService();
        WeChatDescEntity weChatDescEntity = weChatDescService.addWeChatDesc(new WeChatDescBean(bodyHtml));
        SettingsManager settingsManager = (SettingsManager) ComponentLocator.getComponent(SettingsManager.class);
        // The base URL comes from global settings here, while the other builders read it from
        // SystemInformationService.
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        String chat_template_url = baseUrl + "/plugins/servlet/dueDateReminder/chat-template.html?contentId=" + weChatDescEntity.getID();
        return chat_template_url;
    }


    //页面提醒 / 表格提醒
    private void pageSendSlack(ContentConfigEntity contentConfigEntity,
                               Date thisDate,
                               Set<String> userKeySet,
                               AbstractPage abstractPage) throws ParseException, IOException {
        // Handles only page and table types. The rule check runs once and applies to every user
        // and to both types, so table messages on Slack also need the rules to pass, while email
        // and WeChat table messages only need matched rows.
        if (CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigEntity.getTargetType()) || CommonEnum.REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {

            UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);

            SlackConfigServiceImpl slackConfigService = beanFactory.getSlackConfigService();
            SlackConfigEntity slackConfig = slackConfigService.getSlackConfig();
            // switchState is null-checked before it is compared with 1, so a config with no state
            // is skipped instead of failing on unboxing.
            if (slackConfig != null && slackConfig.getSwitchState() != null && userKeySet.size() > 0 && slackConfig.getSwitchState() == 1) {

                //获取适用的规则
                RemindRuleService remindRuleService = beanFactory.getRemindRuleService();

                //被选中的提醒规则
                List<RemindRuleBean> remindRuleBeanList = RemindRuleConverter.convert2BeanList(remindRuleService.getRemindRuleByIds(contentConfigEntity.getRuleCheckouts()));
                //获取配置的提醒日期和时间
                Date date = getConfigDateAndTime(contentConfigEntity);

                //验证提醒的时间是否通过被选中的规则,false表示不通过,true表示通过
                boolean condition = ContentParser.verifyDateByRemindRule(contentConfigEntity, remindRuleBeanList, date, thisDate, false);
                if (condition) {
                    // The JSON block template is loaded once; replaceBlacksJson returns a new
                    // string for each user and leaves blockText unchanged for the next one.
                    String blockText = Utils.getJsonString();
                    for (String key : userKeySet) {
                            BlackReminderService blackReminderService = beanFactory.getBlackReminderService();
                            // Uses the same block-list check as the other channels, keyed by this
                            // configuration ID.
                            if (blackReminderService.blackReminderExistInPageOrColumnValid(key, contentConfigEntity.getID())) {
                                continue;
                            }
                            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(key));
                            if (user != null) {
                                if (CommonEnum.REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                                    //发送表格内容 sendType 3：Slack
                                    Map<String, String> tablesHtml = getColumnHtmlMap(3, contentConfigEntity, thisDate, abstractPage, user, "slack");
                                    // The size check covers the empty map returned when no
                                    // template is found, so parseInt is never called on a missing
                                    // rowCount.
                                    if (tablesHtml.size() > 0 && Integer.parseInt(tablesHtml.get("rowCount")) > 0) {
                                        // Disabled accounts are skipped only for table messages;
                                        // the page branch below has no such check.
                                        if (UserUtil.isDisabled(user.getName())) {
                                            LOGGER.warn("用户: " + user.getName() + " 被禁用.不发送Slack消息");
                                            continue;
                                        }
                                        // Channels are looked up by the user's email with the
                                        // workspace token; if none are found, that user gets no
                                        // table message.
                                        List<String> channelsList = SlackUtil.getChannelsByEmail(user.getEmail(), slackConfig.getToken());
                                        if (channelsList.size() > 0) {
                                            SlackUtil.getHtmlToPng(tablesHtml.get("bodyHtml"), channelsList, contentConfigEntity, slackConfig, user);
                                        }
                                    }
                                } else {
                                    //发送页面内容
                                    String slackJson = replaceBlacksJson(blockText, abstractPage, contentConfigEntity, getDueDate(contentConfigEntity, thisDate, user), user);
                                    //解析为 Slack 消息 blocks
                                    SlackSendJson json = JSON.parseObject(slackJson, SlackSendJson.class);
                                    // Only the blocks array of the parsed template is serialized
                                    // again and sent.
                                    String jsonString = JSON.toJSONString(json.getBlocks());
                                    LOGGER.warn("发送 Slack消息");
                                    SlackUtil.sendSlackMsg(slackConfig.getToken(), user, jsonString, 1);
                                }
                            } else {
                                // Users with no account are logged by key and skipped.
                                LOGGER.error("user dose not exists: " + key);
                            }
                    }
                }
            }
        }

    }

    /**
     * 获取页面内容
     */
    private String getContentByPageId(Long pageId, ConfluenceUser user) {
        // Resolves PageManager through DsdApp rather than ComponentLocator and returns the page
        // body as a single string.
        PageManager pageManager = (PageManager) DsdApp.getBean(PageManager.class);
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        return abstractPage.getBodyAsString();
    }

    /**
     * 解析{xxx}内容进行替换
     * 替换SLACK消息样式模板变量
     */
    public String replaceBlacksJson(String text, AbstractPage abstractPage, ContentConfigEntity contentConfigEntity, String dueDate, ConfluenceUser user) {

        // PRILANO Slack 卡片消息标题
        if (text.contains(EmailReceiverEnum.SLACK_TITLE.getVariable()) ) {
            // Fills the Slack JSON template: i18n titles and labels, remarks, due-date text, space
            // and page names and URLs, and the no-remind label and link. Each variable is replaced
            // only when present. Names are inserted without HTML escaping, and a null page yields
            // fallback text and the bare base URL. The whole text is unescaped once before
            // returning.
            text = Utils.replaceVariable(text, EmailReceiverEnum.SLACK_TITLE.getVariable(), DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.pageAndTableReminderContentSubject"));
        }
        // PRILANO Slack 卡片消息备注标题
        if (text.contains(EmailReceiverEnum.REMARKS_TITLE.getVariable()) ) {
            // Labels come from i18n keys for this user, so the card headings follow the
            // recipient's language.
            text = Utils.replaceVariable(text, EmailReceiverEnum.REMARKS_TITLE.getVariable(), DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.slackRemarksTitle"));
        }

        // 备注
        if (text.contains(EmailReceiverEnum.SLACK_REMARKS.getVariable())) {
            // Escaped twice because the whole text is unescaped once before returning.
            text = Utils.replaceVariable(text, EmailReceiverEnum.SLACK_REMARKS.getVariable(), StringEscapeUtils.escapeJava(StringEscapeUtils.escapeJava(contentConfigEntity.getRemarks())));
        }
        // 到期文案
        if (text.contains(EmailReceiverEnum.SLACK_DUE_DATE.getVariable())) {
            // dueDate already wraps the number in backticks, so Slack shows it as inline code.
            text = Utils.replaceVariable(text, EmailReceiverEnum.SLACK_DUE_DATE.getVariable(), dueDate);
        }

        // The base URL is read once and reused by the space, page and no-remind link replacements
        // below.
        String baseUrl = ((SystemInformationService) ComponentLocator.getComponent(SystemInformationService.class)).getConfluenceInfo().getBaseUrl();
        // 空间
        if (text.contains(EmailReceiverEnum.SPACE_NAME.getVariable())) {
            // With a null page the name is replaced by fixed fallback text, so the card still
            // renders.
            String spaceName = abstractPage != null ? abstractPage.getSpace().getName() : "页面不存在";
            text = Utils.replaceVariable(text, EmailReceiverEnum.SPACE_NAME.getVariable(), spaceName);
        }

        // 页面
        if (text.contains(EmailReceiverEnum.PAGE_NAME.getVariable())) {
            String title = abstractPage != null ? abstractPage.getTitle() : "页面不存在";
            text = Utils.replaceVariable(text, EmailReceiverEnum.PAGE_NAME.getVariable(), title);
        }

        // PRILANO 国际化不带"空间"变量
        if (text.contains(EmailReceiverEnum.SPACE.getVariable()) ) {
            // These two variables insert translated labels only, without space or page data.
            text = Utils.replaceVariable(text, EmailReceiverEnum.SPACE.getVariable(), DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.pageAndTableReminder.template.slackBody.space"));
        }

        // PRILANO 国际化 不带"页面"变量
        if (text.contains(EmailReceiverEnum.PAGE.getVariable()) ) {
            text = Utils.replaceVariable(text, EmailReceiverEnum.PAGE.getVariable(), DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.pageAndTableReminder.template.slackBody.page"));
        }

        // 空间地址
        if (text.contains(EmailReceiverEnum.SPACE_URL.getVariable())) {
            String spaceUrl;
            if (abstractPage != null) {
                // With a null page the link falls back to the bare base URL.
                spaceUrl = baseUrl + abstractPage.getSpace().getUrlPath();
            } else {
                spaceUrl = baseUrl;
            }
            text = Utils.replaceVariable(text, EmailReceiverEnum.SPACE_URL.getVariable(), spaceUrl);
        }

        // 页面地址
        if (text.contains(EmailReceiverEnum.PAGE_URL.getVariable())) {
            String pageUrl;
            if (abstractPage != null) {
                pageUrl = baseUrl + abstractPage.getUrlPath();
            } else {
                pageUrl = baseUrl;
            }
            text = Utils.replaceVariable(text, EmailReceiverEnum.PAGE_URL.getVariable(), pageUrl);
        }

        // 不再提醒
        if (text.contains(EmailReceiverEnum.DONT_REMIND.getVariable())) {
            // The no-remind label is translated for the user, to match the link built next.
            text = Utils.replaceVariable(text, EmailReceiverEnum.DONT_REMIND.getVariable(), DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.noRemind"));
        }


        // 不再提醒链接
        if (text.contains(EmailReceiverEnum.BLOCK_URL.getVariable())) {


            // Needs a non-null user. type=1 marks a page reminder, which matches because
            // pageSendSlack calls this only in its page branch.
            String suffix = "?param=follow" + "&userKey=" + user.getKey().getStringValue() + "&type=1&" + "contentConfigId=" + contentConfigEntity.getID();
            String blockUrl = baseUrl + "/plugins/servlet/dueDateReminder/black-add-report.html" + suffix;
            text = Utils.replaceVariable(text, EmailReceiverEnum.BLOCK_URL.getVariable(), blockUrl);
        }

        // Undoes escaping in the JSON template. Backslash sequences in titles are
        // unescaped as well.
        return StringEscapeUtils.unescapeJava(text);
    }

    /**
     * 获取当前日期距离配置日期的天数
     */
    public Map<String, Integer> getDayAndTime(Date thisDate, Date configDate) {
        //计算当前日期距离配置日期的天数
        Long from = configDate.getTime();
        // Both values come from the same difference, (config − now), truncated toward zero. For a
        // remind time 30 hours ahead, days is 1 and time is 30; for one 2 hours past, days is 0
        // and time is -2. getPageHtmlMap and getDueDate use the pair to decide whether to add a
        // day.
        Long to = thisDate.getTime();
        //天数
        int days = (int) ((from - to) / (1000 * 60 * 60 * 24));
        //小时数
        int time = (int) ((from - to) / (1000 * 60 * 60));
        // The keys "days" and "time" are the names that getPageHtmlMap and getDueDate read back.
        Map<String, Integer> map = new HashMap<>(2);
        map.put("days", days);
        map.put("time", time);
        return map;
    }

    /**
     * 距到期日期文案
     * 格式：多少天到期，多少天已过期
     */
    private String getDueDate(ContentConfigEntity contentConfigEntity, Date thisDate, ConfluenceUser user) throws ParseException {

        //获取配置的提醒日期和时间
        Date date = getConfigDateAndTime(contentConfigEntity);
        //计算当前日期距离配置日期的天数
        Map<String, Integer> dayAndTime = getDayAndTime(thisDate, date);
        // Applies the same day rule as the page HTML, as Slack markdown: when hours remain, a day
        // is added. 30 hours ahead reads "2" and 30 hours past reads "1" overdue.
        Integer days = dayAndTime.get("days");
        Integer time = dayAndTime.get("time");
        String dueDate = "";
        if (days >= 0) {
            dueDate = DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateOne") + "`" + (time > 0 ? days + 1 : days) + "` "
                    + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateOne-Two") + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDays");
        } else {
            dueDate = DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateTwo") + "`" + Math.abs(days) + "` "
                    + DsdUtil.i18nByUser(user, "com.prilano.plugin.reminderDateDay");
        }

        return dueDate;
    }

    /**
     * 转换配置的提醒日期和时间为日期格式
     *
     * @throws ParseException
     */
    public Date getConfigDateAndTime(ContentConfigEntity contentConfigEntity) throws ParseException {
        // A null configuration gives null. Otherwise the stored date and time are joined with one
        // space and parsed in the JVM's default time zone; text not in the yyyy-MM-dd HH:mm form
        // throws ParseException to the caller.
        if (contentConfigEntity != null) {
            String reminderTime = contentConfigEntity.getRemindDate() + " " + contentConfigEntity.getReminderTime();
            return simpleDateFormat.parse(reminderTime);
        }
        return null;
    }

    /**
     * 提取邮件模板中的邮件标题和邮件主体
     */
    public Map<String, String> getTitleAndBody(JSONObject emailTemplateJSON, AbstractPage abstractPage, ConfluenceUser user) {
        // A template with no subject gets an empty subject, still passed through replaceText. The
        // body is filled in link mode, and its newlines become <br/> for HTML.
        Map<String, String> map = new HashMap<>(2);
        String subject = replaceText(emailTemplateJSON.has("subject") ? emailTemplateJSON.get("subject").toString() : "", abstractPage, user, true);
        String body = replaceText(emailTemplateJSON.get("body").toString(), abstractPage, user, true);
        if (body.contains("\n")) {
            body = body.replace("\n", "<br/>");
        }
        map.put("subject", subject);
        map.put("body", body);
        return map;
    }

    /**
     * 获取页面或表格提醒的卡片消息body内容，发送卡片消息时使用
     */
    public String getPageAndTableReminderBodyByWeComCard(AbstractPage abstractPage, ConfluenceUser user) {
        // Fills the template body in plain mode, with no anchors, for the WeChat card text; an
        // empty result is returned as an empty string.
        String body = "";

        // Uses the same per-user template as email, so the card text and the email body start from
        // one source.
        JSONObject emailTemplateJSON = getEmailOrWeComTemplate(user);
        body = replaceText(emailTemplateJSON.get("body").toString(), abstractPage, user, false);
        if (StringUtils.isNotEmpty(body)) {
            return body;
        }
        return "";
    }


}
