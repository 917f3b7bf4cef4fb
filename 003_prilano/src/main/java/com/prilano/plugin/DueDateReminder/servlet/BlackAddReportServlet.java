/*
 * Renders an HTML page that records, or offers to record, a black reminder entry for a user,
 * handling GET and POST the same way. The type parameter picks the path: type 3 records a
 * space-level entry at once, while other types load a content config, add the entry only when
 * action is confirm and otherwise show a select view, then fill in page, space, due date and link
 * data. The filled ReminderContextBean is rendered with a Velocity template, and the result is
 * appended to the body of a static HTML resource before the page is written to the response. Any
 * exception is logged and not rethrown.
 */
package com.prilano.plugin.DueDateReminder.servlet;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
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
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * @Description 处理选择提醒的servlet
 */
@Slf4j
public class BlackAddReportServlet extends HttpServlet {

    /**
     * This log4j logger is used only for the debug line about the user's full name; everything
     * else logs through the Lombok log.
     */
    private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger("com.prilano.plugin.DueDateReminder");

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        // GET and POST both go through handle, so a link followed from a mail and a form submit
        // behave the same.
        handle(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        handle(req, resp);
    }

    protected void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        try {
            // userKey and type are read without checks; a missing type makes type.equals throw,
            // and the outer catch only logs it, so nothing is written.
            String userKey = req.getParameter("userKey");
            String type = req.getParameter("type");
            ReminderContextBean reminderContextBean = new ReminderContextBean();
            // The template receives this helper through the context bean along with the data set
            // below.
            reminderContextBean.setDsdTempHelper(new DsdTempHelper());

            // 获取用户信息
            UserAccessor userAccessor = DsdApp.getBean(UserAccessor.class);
            // The user may be null when the key is unknown; the bean is filled regardless.
            reminderContextBean.setUser(userAccessor.getUserByKey(new UserKey(userKey)));
            
            // 如果是空间提醒
            if(type.equals("3")){
                // The space-level branch needs no content config; its entry is defined by the user
                // key, type, spaces and beforeDate.
                String spaces = req.getParameter("spaces");
                String beforeDate = req.getParameter("beforeDate");
                // 在插入之前,需要加以考虑,重复添加
                BlackReminderBean blackReminderBean = new BlackReminderBean();
                blackReminderBean.setUserkey(userKey);
                blackReminderBean.setType(Integer.parseInt(type));
                blackReminderBean.setBeforeDate(beforeDate);
                // Absent or empty spaces are stored as "[]", so the spaces value on the entry is
                // never empty.
                blackReminderBean.setSpaces(StringUtils.defaultIfEmpty(spaces, "[]"));

                BlackReminderService blackReminderService = DsdApp.getBean(BlackReminderService.class);

                // The existence check keeps repeated clicks from adding duplicates, and an insert
                // failure marks the action as error instead of aborting the page.
                if(!blackReminderService.isBlackReminderExist(blackReminderBean)){
                    // 不存在就执行插入数据
                    try {
                        blackReminderService.addBlackReminder(blackReminderBean);
                    } catch (Exception e) {
                        // 添加失败,认为已确认
                        reminderContextBean.setAction("error");
                    }
                }
                SystemInformationService service = (SystemInformationService) ComponentLocator.getComponent(SystemInformationService.class);
                // 获取当前 confluence的域名
                String baseUrl = service.getConfluenceInfo().getBaseUrl();
                reminderContextBean.setBaseUrl(baseUrl);
                // Here action ends as confirm unless the insert failed, so type 3 never shows the
                // select view.
                if (!"error".equals(reminderContextBean.getAction())) {
                    reminderContextBean.setAction("confirm");
                }
                reminderContextBean.setType(type);
            }else{
                // The action parameter decides between recording the entry now (confirm) and
                // offering the choice first.
                String action = req.getParameter("action"); // confirm 提示确认信息  select 提供选择确认
                // 字段转对象BlackReminderBean
                BlackReminderBean blackReminderBean = new BlackReminderBean();
                blackReminderBean.setUserkey(userKey);
                // 转为数字
                blackReminderBean.setType(Integer.parseInt(type));
                String contentConfigId = req.getParameter("contentConfigId");
                // The same contentConfigId is parsed as an int for the bean and as a long for the
                // lookup; a non-numeric value throws NumberFormatException, which the outer catch
                // logs.
                blackReminderBean.setContentConfigId(Integer.parseInt(contentConfigId));
                ContentConfigService contentConfigService = DsdApp.getBean(ContentConfigService.class);
                ContentConfigEntity contentConfigEntity = contentConfigService.getContentConfigById(Long.parseLong(contentConfigId));

                if(type.equals("2")){
                    // For type 2 the config's page targets are stored as the entry's date column,
                    // so they take part in the existence check and insert below.
                    blackReminderBean.setDateColumn(contentConfigEntity.getPageTargets());
                }
                BlackReminderService blackReminderService = DsdApp.getBean(BlackReminderService.class);

                // On confirm the entry is added only if absent; any other action shows the select
                // view, switched to confirm when an entry already exists, so the user is not asked
                // twice.
                if("confirm".equals(action)){
                    // 访问如果黑名单中没有,就进行添加
                    if(!blackReminderService.isBlackReminderExist(blackReminderBean)){
                        // 不存在就执行插入数据
                        try {
                            blackReminderService.addBlackReminder(blackReminderBean);
                        } catch (Exception e) {
                            // 添加失败,认为已确认
                            reminderContextBean.setAction("error");
                        }
                    }
                    if (!"error".equals(reminderContextBean.getAction())) {
                        reminderContextBean.setAction("confirm");
                    }
                }else{
                    reminderContextBean.setAction("select");
                    // 已存在相关黑名单时直接显示确认
                    if(blackReminderService.isBlackReminderExist(blackReminderBean)){
                        reminderContextBean.setAction("confirm");
                    }
                }
                // 1. 获取到对应的contentConfig对象,查询出pageId
                // 2. 根据 pageId 查询出pageName pageUrl spaceName spaceUrl
                Long pageId = contentConfigEntity.getPageId();
                PageManager pageManager = DsdApp.getBean(PageManager.class);
                // The page is fetched again for each value, and requireNonNull turns a missing
                // page into an exception that the outer catch logs.
                String pageName = Objects.requireNonNull(pageManager.getPage(pageId)).getNameForComparison();
                String pageUrl = Objects.requireNonNull(pageManager.getPage(pageId)).getUrlPath();
                String spaceName = Objects.requireNonNull(pageManager.getPage(pageId)).getSpace().getName();
                // The space link points at the space's home page.
                String spaceUrl = Objects.requireNonNull(pageManager.getPage(pageId)).getSpace().getHomePage().getUrlPath();
                String dueDate = contentConfigEntity.getRemindDate();
                String remarks = contentConfigEntity.getRemarks();
                SystemInformationService service = (SystemInformationService) ComponentLocator.getComponent(SystemInformationService.class);
                // 获取当前 confluence的域名
                String baseUrl = service.getConfluenceInfo().getBaseUrl();
                reminderContextBean.setBaseUrl(baseUrl);
                reminderContextBean.setDueDate(dueDate);
                reminderContextBean.setPage(pageName);
                reminderContextBean.setPageUrl(pageUrl);
                reminderContextBean.setSpace(spaceName);
                reminderContextBean.setSpaceUrl(spaceUrl);
                reminderContextBean.setRemarks(remarks);
                reminderContextBean.setType(type);

                UserKey userKeyValue = new UserKey(userKey);

                ConfluenceUser confluenceUser = userAccessor.getUserByKey(userKeyValue);
                // The full name is set only when the user exists and has a non-blank name;
                // otherwise the template gets no full name.
                if(confluenceUser != null && StringUtils.isNotBlank(confluenceUser.getName())){
                    LOGGER.debug("confluenceUser.getFullName()"+confluenceUser.getFullName());
                    reminderContextBean.setFullName(confluenceUser.getFullName());
                }
                if(type.equals("1")){
                    // The suffix is the query string for the confirm link; with userKey abc and
                    // contentConfigId 42 it becomes
                    // "?userKey=abc&type=1&contentConfigId=42&action=confirm". Types other than 1
                    // and 2 get no suffix.
                    String suffix = "?userKey=" + userKey + "&type=1&contentConfigId="+contentConfigId+"&action=confirm";
                    reminderContextBean.setSuffix(suffix);
                }else if(type.equals("2")){
                    // 获取pageTargets 加进去
                    String dateColumn = contentConfigEntity.getPageTargets();
                    String suffix = "?userKey=" + userKey + "&type=2&contentConfigId="+contentConfigId+"&action=confirm";
                    reminderContextBean.setDataColumn(dateColumn);
                    reminderContextBean.setSuffix(suffix);
                }

            }

            VelocityHelperService velocityHelperService = (VelocityHelperService) ComponentLocator.getComponent(VelocityHelperService.class);
            // 格式化模板内容
            String content = velocityHelperService.getRenderedContent(Utils.getResourceContent("templates/mail/blackRemindAddConf.vm"), reminderContextBean);
            // Parsing the rendered output as a body fragment lets only its inner body markup be
            // moved into the shell page.
            Document html = Jsoup.parseBodyFragment(content);
            // 解析一个页面HTML
            String generatePage = generatePage("/templates/black-add-report.html");
            Document document = Jsoup.parse(generatePage);
            // 将vm页面的格式化数据,反打印到html页面上
            document.body().append(html.body().html());
            // The whole shell document, with the rendered content appended at the end of its body,
            // is written as the response.
            resp.getWriter().write(document.toString());
        } catch (Exception e) {
            log.error("handle() 遇到异常", e);
        }
    }

    /**
     * Reads a classpath resource as UTF-8 and joins its lines with no separator while dropping
     * empty ones, so "a", "", "b" becomes "ab". A missing resource makes the reader constructor
     * throw.
     */
    private String generatePage(String path) throws IOException {
        log.info(">>>>>> generatePage");
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(BlackAddReportServlet.class.getResourceAsStream(path), StandardCharsets.UTF_8));
            String line;
            while (null != (line = br.readLine())) {
                if (StringUtils.isNotEmpty(line)) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } finally {
            // The reader is closed in finally, and a close failure is only logged so it cannot
            // hide the page already returned.
            if (null != br) {
                try {
                    br.close();
                } catch (Exception e) {
                    log.error("关闭流异常");
                }
            }
        }
    }

}
