/*
 * Scheduled job that sends due-date reminders for Confluence inline tasks by email and Slack, one
 * run per reminder scheme. runJob reads the scheme id from the job id and checks the license.
 * Inside one transaction it checks the scheme's repeat interval (verifyDate), records the run
 * time, and checks that at least one task category and one channel are enabled (verifyConfig). It
 * then collects each target user's tasks and drops blacklisted ones. classifyTask sorts each
 * user's remaining tasks into four categories, and sendEmail and sendSlack render the result.
 */
package com.prilano.plugin.DueDateReminder.quartz;

import com.alibaba.fastjson2.JSON;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeEntity;
import com.prilano.plugin.DueDateReminder.ao.service.BlackReminderService;
import com.prilano.plugin.DueDateReminder.ao.service.SlackConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigSchemeService;
import com.prilano.plugin.DueDateReminder.bean.ReminderConfigBean;
import com.prilano.plugin.DueDateReminder.bean.slack.BlockBean;
import com.prilano.plugin.DueDateReminder.bean.slack.MarkdownBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskClassifyBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigSchemeBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskReminderBean;
import com.prilano.plugin.DueDateReminder.bean.task.TemplateContextBean;
import com.prilano.plugin.DueDateReminder.converter.TaskConfigSchemeConverter;
import com.prilano.plugin.DueDateReminder.converter.TaskConverter;
import com.prilano.plugin.DueDateReminder.license.SecretKeyManager;
import com.prilano.plugin.DueDateReminder.manager.DsdReminderManager;
import com.prilano.plugin.DueDateReminder.manager.DsdTempHelper;
import com.prilano.plugin.DueDateReminder.manager.TaskManager;
import com.prilano.plugin.DueDateReminder.utils.DateUtils;
import com.prilano.plugin.DueDateReminder.utils.DsdUtil;
import com.prilano.plugin.DueDateReminder.utils.Utils;
import com.prilano.plugin.DueDateReminder.utils.email.EmailUtil;
import com.prilano.plugin.DueDateReminder.utils.slack.SlackUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * @Description: 定时提醒任务
 */
public class JobTaskReminder implements JobRunner {

    /**
     * Shared named logger for the plugin; the cluster node, license and per-user failure messages
     * all go here.
     */
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");
    /**
     * Day-only format that verifyDate uses to turn the current instant into a yyyy-MM-dd string,
     * which it compares against the strings from DateUtils.getWeekDaysByDate.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Used only to log which cluster node ran the job; it plays no part in whether reminders are
     * sent.
     */
    private final ClusterManager clusterManager;
    /**
     * Minute-precision format used only in the start-of-run log line.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Receives the cluster manager through the constructor; every other collaborator is looked up
     * on demand through DsdApp or ComponentLocator.
     */
    public JobTaskReminder(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Runs one reminder pass for the scheme encoded in the job id and always returns success. When
     * the license is invalid it also returns success, without sending anything. Failures for one
     * user are logged and do not stop the others.
     */
    @Nullable
    @Override
    @ParametersAreNonnullByDefault
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        // Marks the start of each run with the current minute, so runs can be matched to their
        // schedule in the logs.
        LOGGER.warn(">>> 【定时任务 JobTaskReminder】 任务提醒 - 发送 邮件、Slack 消息。" + simpleDateFormat.format(new Date()));

        // The node identifier is logged only on clustered instances, and only when the node
        // information is available.
        if (this.clusterManager.isClustered()) {
            ClusterNodeInformation thisNodeInformation = this.clusterManager.getThisNodeInformation();
            if (thisNodeInformation != null) {
                LOGGER.debug("在哪个节点上触发的定时任务：" + thisNodeInformation.getAnonymizedNodeIdentifier());
            }
        }

        // Captured once so that the interval check, the stored last-reminder time and the task
        // classification all use the same instant.
        Date nowDate = new Date();
        SecretKeyManager secretKeyManager = DsdApp.getBean(SecretKeyManager.class);
        if (!secretKeyManager.isValidLicense()) {
            LOGGER.error(">>> The license of Date Reminder for Confluence is invalid. Stop sending task reminders.");
            return JobRunnerResponse.success();
        }

        // Everything that reads or saves the scheme entity and queries tasks runs inside this one
        // transaction callback. Returning true from the callback ends the run for this scheme.
        TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
        transactionTemplate.execute(() -> {
            String jobId = jobRunnerRequest.getJobId().toString();
            // The scheme id is whatever follows the last hyphen of the job id, for example a job
            // id ending in "-12" gives "12". If there is no hyphen, lastIndexOf returns -1 and the
            // whole id is parsed as the number.
            String schemeId = jobId.substring(jobId.lastIndexOf("-") + 1);

            TaskConfigSchemeService taskConfigSchemeService = DsdApp.getBean(TaskConfigSchemeService.class);
            TaskSchemeEntity taskSchemeEntity = taskConfigSchemeService
                    .getTaskConfigSchemeEntityById(Integer.parseInt(schemeId));
            // A missing scheme or a missing task config is only logged as a warning by the else
            // branches below; no reminder is sent.
            if (taskSchemeEntity != null) {
                TaskConfigEntity taskConfig = taskSchemeEntity.getTaskConfig();
                if (taskConfig != null) {
                    TaskManager taskManager = DsdApp.getBean(TaskManager.class);

                    TaskConfigSchemeBean taskConfigSchemeBean = TaskConfigSchemeConverter.toBean(taskSchemeEntity);
                    DsdReminderManager dsdReminderManager = DsdApp.getBean(DsdReminderManager.class);

                    // 验证时间
                    if (!this.verifyDate(taskConfigSchemeBean, nowDate)) {
                        return true;
                    }

                    // Saved before verifyConfig runs, so a run that passes the interval check
                    // stores its time even if nothing ends up being sent. verifyDate measures the
                    // next interval from this value.
                    taskSchemeEntity.setLastReminderTime(nowDate);
                    taskSchemeEntity.save();

                    ReminderConfigBean reminderConfig = dsdReminderManager.getReminderConfig();

                    // 是否需要发送：存在提醒的任务、以及发送方式是否设置
                    if (!this.verifyConfig(taskConfigSchemeBean, reminderConfig)) {
                        return true;
                    }

                    // 获取本方案要提醒的用户
                    List<String> reminderUsersByTaskScheme = taskConfigSchemeService
                            .getReminderUsersByConfig(taskConfigSchemeBean);
                    LOGGER.debug(">>> 任务提醒，本方案 要提醒的 Confluence 用户：" + reminderUsersByTaskScheme);

                    // A null list of space ids ends the run. The list itself is passed unchanged
                    // to the task query.
                    List<Long> limitSpaces = taskConfigSchemeService.getSpaceIdLimitByConfig(taskConfigSchemeBean);
                    if (limitSpaces == null) {
                        return true;
                    }

                    Map<String, List<Task>> map = new HashMap<>();
                    // getAllTasks1 fills the supplied map in place; the loop below reads it as
                    // username to that user's tasks.
                    taskManager.getAllTasks1(limitSpaces, map, reminderUsersByTaskScheme);
                    LOGGER.debug(">>>>> map 处理完成。开始遍历 map，发送任务提醒...");

                    for (Map.Entry<String, List<Task>> entry : map.entrySet()) {
                        List<Task> userTasks = entry.getValue();
                        String username = entry.getKey();

                        LOGGER.debug(">>>>> map 遍历  username: " + username);
                        try {
                            // Empty task lists are skipped. The blacklist filter can also empty a
                            // list, in which case the user is skipped too.
                            if (userTasks.size() > 0) {
                                // 过滤拉黑的
                                BlackReminderService blackReminderService = DsdApp.getBean(BlackReminderService.class);
                                userTasks = blackReminderService.filterTaskByUserBlackReminder(username,
                                        userTasks);
                                if (userTasks.size() == 0) {
                                    continue;
                                }

                                UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
                                // Users that can no longer be resolved by name are skipped without
                                // logging. Classification needs the user key to build the per-task
                                // block URLs.
                                ConfluenceUser user = userAccessor.getUserByName(username);
                                if (user != null) {
                                    String userKey = user.getKey().getStringValue();
                                    TaskClassifyBean taskClassifyBean = this.classifyTask(
                                            taskConfigSchemeBean.getTaskConfig(),
                                            userTasks, nowDate, userKey);

                                    // A message is sent only when at least one task landed in an
                                    // enabled category.
                                    if (taskClassifyBean.getTotalCount() > 0) {
                                        // The scheme's category flags are copied onto the result
                                        // so that sendSlack can tell which sections to render.
                                        taskClassifyBean
                                                .setTaskActivates(taskConfigSchemeBean.getTaskConfig().getTaskReminder());

                                        if (reminderConfig.isEmailEnabled()) {
                                            this.sendEmail(username, taskClassifyBean);
                                        }

                                        if (reminderConfig.isSlackEnabled()) {
                                            this.sendSlack(username, taskClassifyBean);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.error("user:" + username + " 发送 任务提醒 失败 333！", e);
                        }
                    }
                } else {
                    LOGGER.warn(">>> triggerKey:" + jobRunnerRequest.getJobConfig().getJobRunnerKey() + "jobDetail:"
                            + jobId + "，配置已不存在，无法提醒！");
                }
            } else {
                LOGGER.warn(">>> triggerKey:" + jobRunnerRequest.getJobConfig().getJobRunnerKey() + "jobDetail:"
                        + jobId + "此方案已不存在，无法提醒！");
            }
            return true;
        });

        return JobRunnerResponse.success();
    }

    /**
     * Renders the task.vm Velocity template with the user's full name, the base URL, the
     * classified tasks and a template helper. It wraps the result in an HTML page with the inlined
     * task.css stylesheet and the localized subject as the title, and mails it as HTML. Any
     * exception is logged and swallowed.
     */
    private void sendEmail(String username, TaskClassifyBean taskClassifyBean) {
        // 发送邮件
        try {
            LOGGER.debug(">>> 【任务提醒】开始发送 email to: " + username);
            UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
            ConfluenceUser user = userAccessor.getUserByName(username);

            // 邮件正文内容
            TemplateContextBean templateContextBean = new TemplateContextBean();
            // The assert only takes effect when JVM assertions are enabled. runJob has already
            // checked that this user exists before calling.
            assert user != null;
            templateContextBean.setFillName(user.getFullName());
            templateContextBean.setBaseUrl(this.getBaseUrl());
            templateContextBean.setTasks(taskClassifyBean);
            templateContextBean.setDsdTempHelper(new DsdTempHelper());

            VelocityHelperService velocityHelperService = ComponentLocator
                    .getComponent(VelocityHelperService.class);
            String content = velocityHelperService.getRenderedContent(
                    Utils.getResourceContent("templates/mail/task.vm"),
                    templateContextBean);

            String subject = DsdUtil.i18nByUser(user,
                    "com.prilano.plugin.dueDateReminder.taskReminder.subject");

            // 邮件主体
            String stylesheet = Utils.getResourceContent("css/mail/task.css");
            // Placeholders in order: the stylesheet goes into the style element, the subject into
            // the title, and the rendered template into the body.
            String body = String.format("<html>" +
                    "\t<head>" +
                    "\t\t<style>%s</style>" +
                    "\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />  \t\t" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />  \t\t" +
                    "<title>%s</title>" +
                    "\t</head>" +
                    "\t<body>" +
                    "\t\t%s" +
                    "\t</body>" +
                    "</html>", stylesheet, subject, content);

            EmailUtil.sendMailNotTemplate(user, subject, body, true);
        } catch (Exception e) {
            LOGGER.error(username + "-发送邮件处理时失败！", e);
        }
    }

    /**
     * Builds a list of Slack blocks in a fixed order and sends it as JSON with the token from the
     * Slack config. The order is a greeting with the total count, then one section per enabled
     * category, then the footer links. Any exception, including a missing Slack config, is logged
     * and swallowed.
     */
    private void sendSlack(String username, TaskClassifyBean taskClassifyBean) {
        // 发送 slack
        LOGGER.debug(">>> 【任务提醒】开始发送 Slack 消息 to: " + username);
        try {
            String baseUrl = this.getBaseUrl();
            TaskReminderBean taskActivates = taskClassifyBean.getTaskActivates();

            UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
            ConfluenceUser user = userAccessor.getUserByName(username);
            assert user != null;

            List<BlockBean> slackBlockList = new ArrayList<>();
            // 标题、概览
            slackBlockList.add(this.getGreetBlock(user, taskClassifyBean));
            // Each enabled category adds a divider, a bold heading with its count, and either its
            // task lines or the localized "no" text. It also adds a "more" link when fewer lines
            // were shown than the full count.
            if (taskActivates.isExpiredTasks()) {
                slackBlockList.add(new BlockBean("divider"));

                // 逾期任务
                List<TaskBean> expiredTaskList = taskClassifyBean.getExpiredTaskList();
                slackBlockList.add(
                        this.createBlockBean(String.format("*%s %s*",
                                DsdUtil.i18nByUser(user,
                                        "com.prilano.plugin.dueDateReminder.taskReminder.overdueTask"),
                                DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.count",
                                        taskClassifyBean.getExpiredCount()))));
                List<BlockBean> expiredTaskBlock = this.getTaskBlock(user, expiredTaskList);
                if (!expiredTaskBlock.isEmpty()) {
                    slackBlockList.addAll(expiredTaskBlock);
                } else {
                    slackBlockList.add(this.createBlockBean(DsdUtil.i18nByUser(user,
                            "com.prilano.plugin.dueDateReminder.taskReminder.no")));
                }
                // classifyTask caps each list at 5 but sets the counts before capping. For
                // example, 8 overdue tasks give 5 lines, a count of 8, and so the "more" link.
                if (expiredTaskBlock.size() < taskClassifyBean.getExpiredCount()) {
                    slackBlockList.add(this.getLinkBlock(
                            DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.more"),
                            baseUrl + "/plugins/inlinetasks/mytasks.action"));
                }
            }

            if (taskActivates.isDueWithinTasks()) {
                slackBlockList.add(new BlockBean("divider"));

                // 最近到期任务
                List<TaskBean> dueWithinTaskList = taskClassifyBean.getDueWithinTaskList();
                // The heading for tasks due soon includes the configured number of days as an
                // argument to the localized text.
                slackBlockList.add(this.createBlockBean(String.format("*%s %s*",
                        DsdUtil.i18nByUser(user,
                                "com.prilano.plugin.dueDateReminder.taskReminder.onDueDateTask",
                                taskClassifyBean.getDueWithinDays()),
                        DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.count",
                                taskClassifyBean.getDueWithinTaskCount()))));
                List<BlockBean> dueWithinTaskBlocks = this.getTaskBlock(user, dueWithinTaskList);
                if (!dueWithinTaskBlocks.isEmpty()) {
                    slackBlockList.addAll(dueWithinTaskBlocks);
                } else {
                    slackBlockList.add(this.createBlockBean(DsdUtil.i18nByUser(user,
                            "com.prilano.plugin.dueDateReminder.taskReminder.no")));
                }
                if (dueWithinTaskBlocks.size() < taskClassifyBean.getDueWithinTaskCount()) {
                    slackBlockList.add(this.getLinkBlock(
                            DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.more"),
                            baseUrl + "/plugins/inlinetasks/mytasks.action"));
                }
            }

            if (taskActivates.isOtherTasks()) {
                slackBlockList.add(new BlockBean("divider"));

                // 其他任务
                List<TaskBean> otherTasks = taskClassifyBean.getOtherTasks();
                // The heading for the remaining tasks also receives the configured number of days,
                // so it can describe tasks due later than that window.
                slackBlockList.add(this.createBlockBean(String.format("*%s %s*",
                        DsdUtil.i18nByUser(user,
                                "com.prilano.plugin.dueDateReminder.taskReminder.awayDueTask",
                                taskClassifyBean.getDueWithinDays()),
                        DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.count",
                                taskClassifyBean.getOtherCount()))));
                List<BlockBean> otherTaskBlocks = this.getTaskBlock(user, otherTasks);
                if (!otherTaskBlocks.isEmpty()) {
                    slackBlockList.addAll(otherTaskBlocks);
                } else {
                    slackBlockList.add(this.createBlockBean(DsdUtil.i18nByUser(user,
                            "com.prilano.plugin.dueDateReminder.taskReminder.no")));
                }
                if (otherTaskBlocks.size() < taskClassifyBean.getOtherCount()) {
                    slackBlockList.add(this.getLinkBlock(
                            DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.more"),
                            baseUrl + "/plugins/inlinetasks/mytasks.action"));
                }
            }

            if (taskActivates.isNotDueDateTasks()) {
                slackBlockList.add(new BlockBean("divider"));

                // 无到期日任务
                List<TaskBean> notDueDateTaskList = taskClassifyBean.getNotDueDateTaskList();
                slackBlockList.add(this.createBlockBean(String.format("*%s %s*",
                        DsdUtil.i18nByUser(user,
                                "com.prilano.plugin.dueDateReminder.taskReminder.noDueDateTask"),
                        DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.count",
                                taskClassifyBean.getNotDueDateTaskCount()))));
                List<BlockBean> notDueDateTaskBlocks = this.getTaskBlock(user, notDueDateTaskList);
                if (!notDueDateTaskBlocks.isEmpty()) {
                    slackBlockList.addAll(notDueDateTaskBlocks);
                } else {
                    slackBlockList.add(this.createBlockBean(
                            DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.no")));
                }
                if (notDueDateTaskBlocks.size() < taskClassifyBean.getNotDueDateTaskCount()) {
                    slackBlockList.add(this.getLinkBlock(
                            DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.more"),
                            baseUrl + "/plugins/inlinetasks/mytasks.action"));
                }
            }

            // The footer is always appended, whichever categories were shown. It contains the link
            // to the user's tasks, a remark, the block-reminder page link and a closing separator.
            slackBlockList.add(new BlockBean("divider"));
            slackBlockList.add(this.getLinkBlock(
                    DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.myTask"),
                    baseUrl + "/plugins/inlinetasks/mytasks.action"));

            slackBlockList.add(this.createBlockBean(String.format("%s\nDate Reminder for Confluence",
                    DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.remark"))));
            slackBlockList.add(this.getLinkBlock(
                    DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.block"),
                    baseUrl + "/users/prilano-block-reminder.action?type=3"));
            slackBlockList.add(this.createBlockBean("======================="));

            // token
            SlackConfigService slackConfigService = DsdApp.getBean(SlackConfigService.class);
            SlackConfigEntity slackConfig = slackConfigService.getSlackConfig();

            // The whole block list is serialized to a JSON array with fastjson before it is passed
            // to SlackUtil.
            SlackUtil.sendSlackMsg(slackConfig.getToken(), user,
                    JSON.toJSONString(slackBlockList), 1);
        } catch (Exception e) {
            LOGGER.error("发送 Slack 通知时失败！", e);
        }
    }

    /**
     * Turns each task into one Slack markdown line. A line holds the optional due date in
     * brackets, the text, the bold assignee names, and a link to the page with the task focused.
     * The link label is the localized "from" text with the page title. An empty input list gives
     * an empty result, which callers replace with the "no" text.
     */
    private List<BlockBean> getTaskBlock(ConfluenceUser user, List<TaskBean> taskBeanList) {
        List<BlockBean> blocks = new ArrayList<>();

        String baseUrl = this.getBaseUrl();
        int maxLength = 160;
        for (TaskBean taskBean : taskBeanList) {
            String fullNames = StringUtils.join(taskBean.getUserLists(), " ");
            String text = taskBean.getText();
            // Long task text is cut to its first 160 characters followed by "...". For example, a
            // 200-character text becomes 163 characters.
            if (text.length() > maxLength) {
                text = taskBean.getText().substring(0, maxLength) + "...";
            }

            // When the due date is blank, the first placeholder is empty, which leaves extra
            // spaces after the bullet. The angle-bracket part uses Slack's url|label link syntax.
            String taskBody = String.format("• %s %s *%s* <%s|%s>",
                    StringUtils.isNotBlank(taskBean.getDueDate()) ? ("[" + taskBean.getDueDate() + "]") : "",
                    text,
                    fullNames,
                    baseUrl + "/pages/viewpage.action?pageId=" + taskBean.getPageId() + "&focusedTaskId="
                            + taskBean.getId(),
                    DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.from",
                            taskBean.getPageTitle()));
            blocks.add(this.createBlockBean(taskBody));
        }

        return blocks;
    }

    /**
     * Greeting block: the localized greeting with the user's full name, directly followed by the
     * localized total-count text.
     */
    private BlockBean getGreetBlock(ConfluenceUser user, TaskClassifyBean taskClassifyBean) {
        int totalCount = taskClassifyBean.getTotalCount();
        return this.createBlockBean(String.format("%s%s",
                DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.greet",
                        user.getFullName()),
                DsdUtil.i18nByUser(user, "com.prilano.plugin.dueDateReminder.taskReminder.count", totalCount)));
    }

    /**
     * Wraps the url and text in Slack's angle-bracket link syntax, with the url first and the
     * visible text after the bar.
     */
    private BlockBean getLinkBlock(String text, String url) {
        return this.createBlockBean(String.format("<%s|%s>", url, text));
    }

    /**
     * Every text block here is a Slack "section" whose text is a markdown object.
     */
    private BlockBean createBlockBean(String text) {
        BlockBean blockBean = new BlockBean("section");
        blockBean.setText(new MarkdownBean(text));
        return blockBean;
    }

    /**
     * Base URL from the global settings, used for the links in email and Slack. classifyTask
     * instead reads the base URL from SystemInformationService.
     */
    private String getBaseUrl() {
        SettingsManager settingsManager = ComponentLocator.getComponent(SettingsManager.class);
        return settingsManager.getGlobalSettings().getBaseUrl();
    }

    /**
     * Puts each task into exactly one category, checked in this order: no due date, overdue, due
     * within the configured days, other. A task is added only if its category is enabled;
     * otherwise it is dropped rather than passed to a later category. Each kept task gets
     * blacklist, iframe and block-reminder URLs. Counts are set from the full lists, and then each
     * list is cut to at most 5 entries.
     */
    private TaskClassifyBean classifyTask(TaskConfigBean taskConfigBean, List<Task> taskList, Date nowDate,
            String userKey)
            throws ParseException {
        TaskReminderBean taskReminder = taskConfigBean.getTaskReminder();
        TaskClassifyBean taskClassify = new TaskClassifyBean();

        // All overdue and due-within comparisons below use this value derived from nowDate rather
        // than the raw instant.
        Date nowDateYMD = DateUtils.toYmd(nowDate);

        int count = 0;
        List<TaskBean> expiredTaskList = new ArrayList<>();
        List<TaskBean> notDueDateTaskList = new ArrayList<>();
        List<TaskBean> dueWithinTaskList = new ArrayList<>();
        List<TaskBean> otherTasks = new ArrayList<>();
        SystemInformationService systemInformationService = ComponentLocator
                .getComponent(SystemInformationService.class);
        String baseUrl = systemInformationService.getConfluenceInfo().getBaseUrl();
        String targetAction = "/plugins/servlet/dueDateReminder/black-add-report.html";
        String iframeAction = "/plugins/servlet/dueDateReminder/black-added-report.html";
        String blockRemindUrl = "/users/prilano-block-reminder.action";

        for (Task task : taskList) {
            Date dueDate = task.getDueDate();
            String spaceKey = "";
            // The space key comes from the page that holds the task, found by content id. It stays
            // empty when the page cannot be located.
            PageService pageService = (PageService) ComponentLocator.getComponent(PageService.class);
            PageLocator idPageLocator = pageService.getIdPageLocator(task.getContentId());
            if (idPageLocator != null) {
                Page page = idPageLocator.getPage();
                if (page != null) {
                    spaceKey = page.getSpaceKey();
                }
            }
            String suffix;
            // The suffix carries the user key, the type and the space into the blacklist pages.
            // Dated tasks also get a beforeDate value.
            if (dueDate == null) {
                suffix = "?param=follow&userKey=" + userKey + "&type=3&spaces=" + spaceKey;
            } else {
                // The epoch milliseconds are divided by the milliseconds in a day, 2 days are
                // added, and the result is multiplied back. For example, 1,000,000,000 ms gives
                // 11, then 13, then 1,123,200,000 ms, which is the start of a UTC day two days
                // after the due day. That instant is then formatted as yyyy-MM-dd in the JVM's
                // default time zone.
                Long blackTime = (dueDate.getTime() / 86400000 + 2) * 24 * 3600 * 1000;
                Date blackDate = new Date();
                blackDate.setTime(blackTime);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dataString = simpleDateFormat.format(blackDate);

                suffix = "?param=follow&userKey=" + userKey + "&type=3&beforeDate=" + dataString
                        + "&spaces=" + spaceKey;
            }

            // 无到期日
            if (dueDate == null) {
                if (taskReminder.isNotDueDateTasks()) {
                    TaskBean taskBean = TaskConverter.toTaskBean(task);
                    taskBean.setBlackUrl(baseUrl + targetAction + suffix);
                    taskBean.setIframeUrl(baseUrl + iframeAction + suffix);
                    taskBean.setBlockRemindUrl(baseUrl + blockRemindUrl);
                    notDueDateTaskList.add(taskBean);
                    count++;
                }
                continue;
            }

            // 逾期
            if (dueDate.before(nowDateYMD)) {
                if (taskReminder.isExpiredTasks()) {
                    TaskBean taskBean = TaskConverter.toTaskBean(task);
                    taskBean.setBlackUrl(baseUrl + targetAction + suffix);
                    taskBean.setIframeUrl(baseUrl + iframeAction + suffix);
                    taskBean.setBlockRemindUrl(baseUrl + blockRemindUrl);
                    expiredTaskList.add(taskBean);
                    count++;
                }
                continue;
            }

            // 在配置的天数内到期
            if (DateUtils.isLatestWeek(dueDate, nowDateYMD,
                    taskConfigBean.getTaskReminder().getDueWithinDays())) {
                if (taskReminder.isDueWithinTasks()) {
                    TaskBean taskBean = TaskConverter.toTaskBean(task);
                    taskBean.setBlackUrl(baseUrl + targetAction + suffix);
                    taskBean.setIframeUrl(baseUrl + iframeAction + suffix);
                    taskBean.setBlockRemindUrl(baseUrl + blockRemindUrl);
                    dueWithinTaskList.add(taskBean);
                    count++;
                }
                continue;
            }

            // 其他
            if (taskReminder.isOtherTasks()) {
                TaskBean taskBean = TaskConverter.toTaskBean(task);
                taskBean.setBlackUrl(baseUrl + targetAction + suffix);
                taskBean.setIframeUrl(baseUrl + iframeAction + suffix);
                taskBean.setBlockRemindUrl(baseUrl + blockRemindUrl);
                otherTasks.add(taskBean);
                count++;
            }
        }

        taskClassify.setDueWithinDays(taskConfigBean.getTaskReminder().getDueWithinDays());

        // Equal to the sum of the four list sizes, because count is incremented exactly where a
        // task is added to a list.
        taskClassify.setTotalCount(count);
        taskClassify.setExpiredCount(expiredTaskList.size());
        taskClassify.setDueWithinTaskCount(dueWithinTaskList.size());
        taskClassify.setOtherCount(otherTasks.size());
        taskClassify.setNotDueDateTaskCount(notDueDateTaskList.size());

        // 仅取最多5个
        if (expiredTaskList.size() > 5) {
            Collections.reverse(expiredTaskList);
            expiredTaskList = expiredTaskList.subList(0, 5);
        }

        if (dueWithinTaskList.size() > 5) {
            dueWithinTaskList = dueWithinTaskList.subList(0, 5);
        }

        if (otherTasks.size() > 5) {
            otherTasks = otherTasks.subList(0, 5);
        }

        if (notDueDateTaskList.size() > 5) {
            notDueDateTaskList = notDueDateTaskList.subList(0, 5);
        }

        taskClassify.setExpiredTaskList(expiredTaskList);
        taskClassify.setDueWithinTaskList(dueWithinTaskList);
        taskClassify.setOtherTasks(otherTasks);
        taskClassify.setNotDueDateTaskList(notDueDateTaskList);

        return taskClassify;
    }

    /**
     * Returns false when a scheme with defaultScheme 0 has no spaces, when all four task
     * categories are disabled, or when both email and Slack are disabled. Otherwise it returns
     * true.
     */
    private boolean verifyConfig(TaskConfigSchemeBean taskConfigSchemeBean, ReminderConfigBean reminderConfig) {
        if (taskConfigSchemeBean.getDefaultScheme() == 0) {
            List<String> spaces = taskConfigSchemeBean.getSpaces();
            if (spaces.isEmpty()) {
                return false;
            }
        }

        TaskReminderBean taskReminder = taskConfigSchemeBean.getTaskConfig().getTaskReminder();
        // 逾期任务
        // 最近到期任务
        // 其他任务
        // 无到期日任务
        if (!taskReminder.isDueWithinTasks() && !taskReminder.isNotDueDateTasks()
                && !taskReminder.isExpiredTasks()
                && !taskReminder.isOtherTasks()) {
            return false;
        }

        if (!reminderConfig.isEmailEnabled() && !reminderConfig.isSlackEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Decides whether this run should send. Every run sends when the repeat number is 1 or when
     * the scheme has never sent. Weekly schemes also send when today is in the week of the last
     * reminder, and monthly schemes when today is in the same month. Otherwise it counts whole
     * days, weeks or months since the last reminder; a count of 0 means no send, and any other
     * count must leave a remainder of everyNumber-1. Any exception returns false.
     */
    private boolean verifyDate(TaskConfigSchemeBean taskConfigSchemeBean, Date nowDate) {
        try {
            TaskConfigBean taskConfigBean = taskConfigSchemeBean.getTaskConfig();
            if (taskConfigBean.getTaskReminderTime().getEveryNumber() == 1) {
                return true;
            }

            Date lastReminderTime = taskConfigSchemeBean.getLastReminderTime();
            if (lastReminderTime == null) {
                return true;
            }

            // 通过 每周
            if (taskConfigBean.getTaskReminderTime().getEveryType() == 2) {
                // Weekly schemes pass here when today's yyyy-MM-dd string is one of the week days
                // that DateUtils returns for the last reminder date.
                List<String> weekDays = DateUtils.getWeekDaysByDate(lastReminderTime);
                if (weekDays.contains(sdf.format(nowDate))) {
                    return true;
                }
            }
            // 通过 每月
            else if (taskConfigBean.getTaskReminderTime().getEveryType() == 3) {
                // Monthly schemes pass here when DateUtils.getMonthByDate gives the same value for
                // the last reminder and for now.
                int month = DateUtils.getMonthByDate(lastReminderTime);
                int nowMonth = DateUtils.getMonthByDate(nowDate);
                if (month == nowMonth) {
                    return true;
                }
            }

            Date nowDateYMD = DateUtils.toYmd(nowDate);
            Date lastReminderDateYMD = DateUtils.toYmd(lastReminderTime);

            int everyNumber = taskConfigBean.getTaskReminderTime().getEveryNumber();
            long between = 0;
            // everyType 1 counts days, 2 counts weeks and 3 counts months. Any other type leaves
            // between at 0, so the method returns false.
            if (taskConfigBean.getTaskReminderTime().getEveryType() == 1) {
                between = DateUtils.betweenDay(lastReminderDateYMD, nowDateYMD);
            } else if (taskConfigBean.getTaskReminderTime().getEveryType() == 2) {
                between = DateUtils.betweenWeek(lastReminderDateYMD, nowDateYMD);
            } else if (taskConfigBean.getTaskReminderTime().getEveryType() == 3) {
                between = DateUtils.betweenMonth(lastReminderDateYMD, nowDateYMD);
            }
            if (between == 0) {
                return false;
            }
            // For example, with everyNumber 3 and daily counting, between 1 gives false, 2 gives
            // true (2 % 3 = 2), and 5 also gives true. An everyNumber of 0 throws
            // ArithmeticException, which the catch below turns into false.
            return between % everyNumber == everyNumber - 1;
        } catch (ParseException e) {
            LOGGER.error("日期转换出错！", e);
        } catch (Exception e) {
            LOGGER.error("验证时间错误！", e);
        }
        return false;
    }
}
