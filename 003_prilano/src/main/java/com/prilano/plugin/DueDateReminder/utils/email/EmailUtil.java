/*
 * Sends reminder emails to users through the host's "mail" task queue, and builds default email
 * templates. Both public senders skip disabled users. They then hand the address, subject, body
 * and content type to the private sendMail, which wraps them in a ConfluenceMailQueueItem and adds
 * it to the queue. That method only enqueues the message; the queue sends it later.
 * checkMailServer reports whether a default SMTP server is configured. The two template getters
 * return JSON objects with subject, body and enable fields, filled from i18n text.
 */
package com.prilano.plugin.DueDateReminder.utils.email;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.core.task.TaskQueue;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.component.ComponentLocator;
import com.prilano.plugin.DueDateReminder.constants.GlobalConfigEnum;
import com.prilano.plugin.DueDateReminder.constants.TemplateEnum;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.DsdUtil;
import com.prilano.plugin.DueDateReminder.utils.UserUtil;

import java.io.Serializable;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.log4j.Logger;

/**
 * 发邮件工具类
 *
 */
@Slf4j
public class EmailUtil {
    /**
     * Named log4j logger, used only by the private queue method for debug output; the warning in
     * sendMail goes through the Lombok-generated log field instead.
     */
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /**
     * 按模板给用户发送提醒邮件，已停用的用户不发送
     *
     * @param user
     * @param subject
     * @param body
     * @param suffix 拼接在“不再提醒”链接后的参数
     * @param emailSubject 邮件主题
     * @param pageTitle
     */
    public static void sendMail(ConfluenceUser user, String subject, String body,String suffix,String emailSubject,String pageTitle) throws MailException{
        // The base URL is looked up before the disabled check, so it is read even when nothing is
        // sent; it becomes the prefix of the "no remind" link in the footer.
        String baseUrl = ((SystemInformationService) ComponentLocator.getComponent(SystemInformationService.class)).getConfluenceInfo().getBaseUrl();
        // A disabled user gets no mail: the method logs a warning and returns without queuing
        // anything or throwing.
        if (UserUtil.isDisabled(user.getName())) {
            log.warn("user is Disabled {}", user.getName());
            return;
        }
        // The HTML wrapper places a localized "from" label directly before pageTitle, subject
        // inside the h1 and body inside the paragraph, all inserted as given without escaping. The
        // footer holds a link built as baseUrl +
        // "/plugins/servlet/dueDateReminder/black-add-report.html" + suffix; with suffix "?key=7"
        // the href ends in "black-add-report.html?key=7". The footer also holds an explanation
        // line. Each i18n text is resolved for the recipient user, not the system.
        String contend = "<heard>"+
                "<meta http-equiv=\"Content-Security-Policy\" content=\"upgrade-insecure-requests\">"+
                "</heard>"+
                "<div>" +
                "        <div align='center'>" +
                "            <div class=\"open_email\" style=\"margin-left: 8px; margin-top: 8px; margin-bottom: 8px; margin-right: 8px;\">" +
                "                <div>" +
                "                    <br>" +
                "                    <span class=\"genEmailContent\">" +
                "                        <div id=\"cTMail-Wrap\" " +
                "                             style=\"display: inline-block;word-break: break-all;box-sizing:border-box;text-align:center border:1px solid #f6f6f6; background-color:#f7f8fa; margin:auto; padding:20px 0 30px; font-family:'helvetica neue',PingFangSC-Light,arial,'hiragino sans gb','microsoft yahei ui','microsoft yahei',simsun,sans-serif\">" +
                "                            <div class=\"main-content\">" +
                "                                <table style=\"font-weight:300;margin-bottom:10px;border-collapse:collapse\">" +
                "                                    <tbody>" +
                "                                    <tr>" +
                "                                        <td>" +
                "                                            <p style=\"height:2px;background-color: #00a4ff;border: 0;font-size:0;padding:0;margin-top:20px;margin-left:20px;margin-right:20px;\"></p>" +
                "                                            <div id=\"cTMail-inner\" style=\"min-width:600px;background-color:#fff; padding:23px 10px;box-shadow: 0px 1px 1px 0px rgba(122, 55, 55, 0.2);text-align:left;margin-left:20px;margin-right:20px;\">" +
                "                                                <p style=\"color: #999;margin-left:11px;font-size:11px\">"+ DsdHelper.getI18nTextByUser("com.prilano.plugin.dueDateReminder.pageAndTableReminder.template.from", user)+pageTitle+"</p>" +
                "                                                <table style=\"font-weight:300;margin-bottom:10px;border-collapse:collapse;text-align:left;margin-left:10px\">" +
                "                                                    <tbody>" +
                "                                                    <tr style=\"font-weight:300\">" +
                "                                                        <td style=\"text-align:left;\">" +
                "                                                            <h1 id=\"cTMail-title\" style=\"font-size: 20px; line-height: 36px; margin: 0px 0px 22px;\">" +
                "                                                                " +subject+
                "                                                            </h1>" +
                "                                                            <p id=\"cTMail-userName\" style=\"font-size:14px;color:#333; line-height:24px; margin:0;\">" +
                "                                                                "+body+
                "                                                            </p>" +
                "                                                                                                                 </td>" +
                "                                                        <td style=\"width:3.2%;max-width:30px;\"></td>" +
                "                                                    </tr>" +
                "                                                    </tbody>" +
                "                                                </table>" +
                "                                            </div>" +
                "                                            <div id=\"cTMail-copy\" style=\"text-align:center; font-size:12px; line-height:18px; color:#999\">" +
                "                                                <table style=\"display: inline-block;font-weight:300;margin-bottom:10px;border-collapse:collapse\">" +
                "                                                    <tbody>" +
                "                                                    <tr style=\"font-weight:300\">" +
                "                                                        <td style=\"width:3.2%;max-width:30px;\"></td>" +
                "                                                        <td><p  style=\"text-align:center;margin:20px auto 14px auto\"><a style=\"font-size:12px;color:#999;white-space:nowrap;\" target=\"_blank\" href=\"" + baseUrl + "/plugins/servlet/dueDateReminder/black-add-report.html" + suffix + "\">" + DsdHelper.getI18nTextByUser("com.prilano.plugin.dueDateReminder.taskReminder.noRemind", user) + "</a></p>" +
                "                                                            <p style=\"text-align:center; margin:8px auto 14px auto;font-size:12px;color:#999;white-space:nowrap;\">"+ DsdHelper.getI18nTextByUser("com.prilano.plugin.EmailExplain", user) +
                "                                                            </p>"  +
                "                                                        </td>" +
                "                                                        <td style=\"width:3.2%;max-width:30px;\"></td>" +
                "                                                    </tr>" +
                "                                                    </tbody>" +
                "                                                </table>" +
                "                                            </div>" +
                "                                        </td>" +
                "                                    </tr>" +
                "                                    </tbody>" +
                "                                </table>" +
                "                            </div>" +
                "                        </div>" +
                "                    </span>" +
                "                </div>" +
                "            </div>" +
                "        </div>" +
                "</div>";

        // emailSubject becomes the message's subject line, while subject only appears as the
        // heading inside the body. A null content type makes the queued item default to text/html.
        sendMail(user.getEmail(), emailSubject, contend,null);//邮件提醒主题
    }

    /**
     * 不套用模板直接给用户发送邮件，已停用的用户不发送
     *
     * @param user
     * @param subject
     * @param body
     * @param isSupportsHTML
     */
    public static void sendMailNotTemplate(ConfluenceUser user, String subject, String body, Boolean isSupportsHTML) throws MailException {
        // Same disabled-user rule as sendMail, but this method returns without logging anything.
        if (UserUtil.isDisabled(user.getName())) {
            return;
        }
        // The body is sent unwrapped; isSupportsHTML selects "text/html" when true and
        // "text/plain" when false.
        sendMail(user.getEmail(),  subject, body, isSupportsHTML ? "text/html" : "text/plain");
    }

    /**
     * 判断服务器是否存在
     *
     * @return 是否配置了默认的SMTP邮件服务器
     */
    public static boolean checkMailServer() {
        MailServerManager manager = ComponentLocator.getComponent(MailServerManager.class);
        // Only the presence of a default SMTP server is tested; the server's settings and
        // reachability are not checked.
        SMTPMailServer mailServer = manager.getDefaultSMTPMailServer();
        if (Objects.isNull(mailServer)) {
            return false;
        }
        return true;
    }



    /**
     * 根据邮箱发送邮件
     *
     */
    private static void sendMail(String mail, String subject, String body, String contentType) {


    /**把要发的消息包装成队列**/
    MultiQueueTaskManager taskManager = (MultiQueueTaskManager)
            ComponentLocator.getComponent(MultiQueueTaskManager.class);
    // The queue is fetched under the same "mail" name used by addTask below, so the two debug
    // lines show the task list the new item joins.
    TaskQueue queue = taskManager.getTaskQueue("mail");
    // Logs the pending tasks before the new message is added, for comparison with the log line
    // after addTask.
    LOGGER.debug("邮件队列里目前有："+queue.getTasks());
    // When no content type is given, the item is built as text/html; sendMailNotTemplate is the
    // only caller that passes a non-null type.
    ConfluenceMailQueueItem mailQueueItem = new ConfluenceMailQueueItem(mail, subject, body,contentType != null ? contentType : "text/html" );
    // The intersection cast turns the method reference into a Task that is also Serializable. send
    // is only invoked when the queue runs the task, so this method returns before any delivery is
    // attempted.
    taskManager.addTask("mail",(Task & Serializable) mailQueueItem::send);
    LOGGER.debug("邮件队列里添加过邮件提醒后有："+queue.getTasks());


    }

    /**
     * 获取默认邮件模板
     * @return 包含subject、body、enable的模板
     */
    public static JSONObject getDefaultEmailTemplate() {
        // Title and body are read from the i18n keys named by the configuration enum, using
        // default (not per-user) text.
        String defaultTitle = DsdHelper.getDefaultI18nText(GlobalConfigEnum.EMAIL_SUBJECT.getConfigValue());
        String defaultBody =DsdHelper.getDefaultI18nText(GlobalConfigEnum.EMAIL_TEMPLATE.getConfigValue());
        // The system language picks the fallback template in both switches below.
        String defaultLanguage = DsdUtil.getSystemLanguage();
        // The title falls back to a built-in template only when it equals the enterprise-title
        // placeholder or is empty. "zh", "en" and "ja" select their own titles; any other code,
        // e.g. "fr", falls to the default branch and gets the same title as "en".
        if(defaultTitle.equals(GlobalConfigEnum.ENTERPRISE_TITLE.getConfigValue())||defaultTitle.equals("")){
            switch (defaultLanguage){
                case "zh" :
                    defaultTitle = TemplateEnum.ZH_EMAIL_TITLE.getConfigValue();
                    break;
                case "en" :
                    defaultTitle = TemplateEnum.DEFAULT_EMAIL_TITLE.getConfigValue();
                    break;
                case "ja" :
                    defaultTitle = TemplateEnum.JP_EMAIL_TITLE.getConfigValue();
                    break;
                default :
                    defaultTitle = TemplateEnum.DEFAULT_EMAIL_TITLE.getConfigValue();
                    break;
            }
        }
        // The body follows the same rule as the title, checked independently. For example, a
        // customized title can be kept while an empty body is replaced with the built-in content
        // for the system language.
        if(defaultBody.equals(GlobalConfigEnum.ENTERPRISE_CONTENT.getConfigValue())||defaultBody.equals("")) {
            switch (defaultLanguage) {
                case "zh" :
                    defaultBody = TemplateEnum.ZH_EMAIL_CONTENT.getConfigValue();
                    break;
                case "en" :
                    defaultBody = TemplateEnum.DEFAULT_EMAIL_CONTENT.getConfigValue();
                    break;
                case "ja" :
                    defaultBody = TemplateEnum.JP_EMAIL_CONTENT.getConfigValue();
                    break;
                default :
                    defaultBody = TemplateEnum.DEFAULT_EMAIL_CONTENT.getConfigValue();
                    break;
            }
        }
        // The object is produced by concatenating the text values between quotes and then parsing
        // the result. enable is always true here.
        String tempateJson="{\"subject\":\""+defaultTitle+"\",\"body\":\""+defaultBody+"\",\"enable\":true}";
        JSONObject object = new JSONObject(tempateJson);
        return object;
    }

    /**
     * 获取页面提醒的默认邮件模板
     * @return 包含subject、body、enable的模板
     */
    public static JSONObject getDefaultEmailOrWeComTemplateByPageReminder(ConfluenceUser user) {
        // Unlike getDefaultEmailTemplate, the subject is taken as-is with no placeholder or
        // empty-string fallback.
        String defaultTitle = DsdHelper.getDefaultI18nText(GlobalConfigEnum.EMAIL_SUBJECT.getConfigValue());
        // The body comes from a fixed page-reminder key resolved in the given user's language,
        // while the subject above uses default text.
        String defaultBody =DsdHelper.getI18nTextByUser("com.prilano.plugin.dueDateReminder.pageAndTableReminder.template.body",user);
        // Built the same way as the general template: the two strings are placed between quotes,
        // then parsed, with enable always true.
        String tempateJson="{\"subject\":\""+defaultTitle+"\",\"body\":\""+defaultBody+"\",\"enable\":true}";
        JSONObject object = new JSONObject(tempateJson);
        return object;
    }



}
