/*
 * Puts an email due-date reminder on a user's block list and shows an HTML page for the result.
 * GET and POST both go through handle, which builds a ReminderContextBean from request parameters.
 * It asks BlackReminderService whether a matching entry exists and adds one when action is
 * "confirm". It then renders the blackRemindButton Velocity template with that bean and appends
 * the output to the body of a static HTML page read from the classpath. Type "3" identifies an
 * entry by spaces and beforeDate; any other type identifies it by contentConfigId.
 */
package com.prilano.plugin.DueDateReminder.servlet;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.BlackReminderService;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.bean.black.BlackReminderBean;
import com.prilano.plugin.DueDateReminder.bean.black.ReminderContextBean;
import com.prilano.plugin.DueDateReminder.manager.DsdTempHelper;
import com.prilano.plugin.DueDateReminder.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将当前的邮件到期提醒加入黑名单。
 */
public class BlackAddedReportServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(BlackAddedReportServlet.class);

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        // GET and POST are handled the same way, so the confirm link in the rendered page works
        // with a plain GET.
        handle(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        handle(req, resp);
    }

    protected void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        try {
            //从请求中拿到对应的内容
            req.getParameterMap();
            // A missing type makes type.equals throw a NullPointerException; the outer catch logs
            // it, and nothing is written to the response.
            String userKey = req.getParameter("userKey");
            String type = req.getParameter("type");
            ReminderContextBean reminderContextBean = new ReminderContextBean();
            reminderContextBean.setDsdTempHelper(new DsdTempHelper());
            UserAccessor userAccessor = DsdApp.getBean(UserAccessor.class);
            // The user is looked up here only so the template can use it; the block-list entry
            // itself stores just the raw userKey string.
            reminderContextBean.setUser(userAccessor.getUserByKey(new UserKey(userKey)));
            if(type.equals("3")){
                String action = req.getParameter("action");
                String spaces = req.getParameter("spaces");
                String beforeDate = req.getParameter("beforeDate");
                BlackReminderBean blackReminderBean = new BlackReminderBean();
                blackReminderBean.setUserkey(userKey);
                blackReminderBean.setType(Integer.parseInt(type));
                blackReminderBean.setBeforeDate(beforeDate);
                // A missing or empty spaces parameter is stored as "[]", so entries without spaces
                // compare and persist the same way.
                blackReminderBean.setSpaces(StringUtils.defaultIfEmpty(spaces, "[]"));
                BlackReminderService blackReminderService = DsdApp.getBean(BlackReminderService.class);
                // On confirm, an entry is added only if no matching one exists, so a repeated
                // confirm still reports "confirm" and does not create a duplicate.
                if ("confirm".equals(action)) {
                    // 如果是确认的内容，将数据写入到数据库中
                    if (!blackReminderService.isBlackReminderExist(blackReminderBean)) {
                        try {
                            blackReminderService.addBlackReminder(blackReminderBean);
                        } catch (Exception e) {
                            // The "error" action set here must not be replaced, which is why the
                            // next check only sets "confirm" when the action is not already
                            // "error".
                            reminderContextBean.setAction("error");
                        }
                    }
                    if (!"error".equals(reminderContextBean.getAction())) {
                        reminderContextBean.setAction("confirm");
                    }
                    reminderContextBean.setType(type);
                } else {
                    reminderContextBean.setAction("select");
                    String uri;
                    // The link suffix repeats the current parameters plus action=confirm;
                    // beforeDate is left out when it is absent. A null spaces value is encoded as
                    // the text "null".
                    if(beforeDate != null){
                        uri = "?userKey=" + encodeParam(userKey) + "&type=3" + "&spaces=" + encodeParam(spaces) + "&beforeDate="+ encodeParam(beforeDate) +  "&action=confirm";
                        reminderContextBean.setSuffix(uri);
                    }else{
                        uri = "?userKey=" + encodeParam(userKey) + "&type=3" + "&spaces=" + encodeParam(spaces) +  "&action=confirm";
                        reminderContextBean.setSuffix(uri);
                    }

                    String baseUrl = ComponentLocator.getComponent(SystemInformationService.class).getConfluenceInfo().getBaseUrl();
                    reminderContextBean.setBaseUrl(baseUrl);
                    // If the entry is already on the block list, the page shows the confirmed
                    // state instead of the selection prompt.
                    if (blackReminderService.isBlackReminderExist(blackReminderBean)) {
                        // 如果是已经在黑名单中，展示已在黑名单内
                        reminderContextBean.setAction("confirm");
                    }
                }

            }else {
                String action = req.getParameter("action");
                BlackReminderBean blackReminderBean = new BlackReminderBean();
                blackReminderBean.setUserkey(userKey);
                blackReminderBean.setType(Integer.parseInt(type));
                String contentConfigId = req.getParameter("contentConfigId");
                // contentConfigId is parsed as an int for the bean and as a long for the lookup; a
                // missing or non-numeric value throws and falls to the outer catch.
                blackReminderBean.setContentConfigId(Integer.parseInt(contentConfigId));
                ContentConfigService contentConfigService = DsdApp.getBean(ContentConfigService.class);
                ContentConfigEntity contentConfigEntity = contentConfigService.getContentConfigById(Long.parseLong(contentConfigId));
                // 在黑名单中添加到期日内容
                if(type.equals("2")){
                    // 放置时间字段
                    blackReminderBean.setDateColumn(contentConfigEntity.getPageTargets());
                }
                BlackReminderService blackReminderService = DsdApp.getBean(BlackReminderService.class);
                // Confirm handling works as in the type "3" branch: add only when absent, and keep
                // "error" if the insert fails.
                if ("confirm".equals(action)) {
                    // 如果是确认的内容，将数据写入到数据库中
                    if (!blackReminderService.isBlackReminderExist(blackReminderBean)) {
                        try {
                            blackReminderService.addBlackReminder(blackReminderBean);
                        } catch (Exception e) {
                            reminderContextBean.setAction("error");
                        }
                    }
                    if (!"error".equals(reminderContextBean.getAction())) {
                        reminderContextBean.setAction("confirm");
                    }
                } else {
                    reminderContextBean.setAction("select");
                    if (blackReminderService.isBlackReminderExist(blackReminderBean)) {
                        // 如果是已经在黑名单中，展示已在黑名单内
                        reminderContextBean.setAction("confirm");
                    }
                }
                contentConfigId = req.getParameter("contentConfigId");
                String baseUrl = ComponentLocator.getComponent(SystemInformationService.class).getConfluenceInfo().getBaseUrl();
                reminderContextBean.setBaseUrl(baseUrl);
                // Only types "1" and "2" get a confirm link suffix; any other type renders with no
                // suffix.
                if(type.equals("1")){
                    String uri = "?userKey=" + encodeParam(userKey) + "&type=1&contentConfigId=" + encodeParam(contentConfigId) + "&action=confirm";
                    reminderContextBean.setSuffix(uri);
                }else if(type.equals("2")) {
                    String dateColumn =  contentConfigEntity.getPageTargets();
                    String uri = "?userKey=" + encodeParam(userKey) + "&type=2&contentConfigId=" + encodeParam(contentConfigId) + "&action=confirm";
                    reminderContextBean.setDataColumn(dateColumn);
                    reminderContextBean.setSuffix(uri);
                }
            }
            String pageContent = VelocityUtils.getRenderedContent(Utils.getResourceContent("templates/mail/blackRemindButton.vm"), reminderContextBean);
            // The rendered template is parsed as a body fragment so that only its body's inner
            // HTML is appended to the page body below.
            Document html = Jsoup.parseBodyFragment(pageContent);

            String generatePage = generatePage("/templates/black-add-report.html");
            Document document = Jsoup.parse(generatePage);
            // The template output becomes the last content of the static page's body.
            document.body().append(html.body().html());

            resp.getWriter().write(document.toString());
        } catch (Exception e) {
            // Every failure ends here and is only logged, so the client gets an empty or partial
            // response instead of an error status.
            log.error("handle() 遇到异常", e);
        }
    }

    /**
     * null becomes the literal "null"; other values are form-encoded as UTF-8, so "a b&c" becomes
     * "a+b%26c".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return value == null ? "null" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Loads a classpath resource as UTF-8 and joins its non-empty lines with no separator, so line
     * breaks are dropped. A missing resource makes the stream null and the reader constructor
     * throw.
     */
    private String generatePage(String path) throws IOException {
        log.info(">>>>>> generatePage");
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(
                    new InputStreamReader(BlackAddedReportServlet.class.getResourceAsStream(path), StandardCharsets.UTF_8));
            String line;
            while ((null != (line = br.readLine()))) {
                if (StringUtils.isNotEmpty(line)) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (Exception e) {
                    // A failure to close the reader is only logged, so content that was already
                    // read is still returned.
                    log.error("关闭流异常");
                }
            }
        }
    }
}
