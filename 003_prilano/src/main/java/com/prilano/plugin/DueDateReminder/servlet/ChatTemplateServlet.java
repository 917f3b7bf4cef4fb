/*
 * Serves an HTML page that shows a stored chat message description picked by the contentId
 * parameter, handling GET and POST alike. It loads a static HTML shell from the classpath, then
 * appends either the stored entity's body or a localized error block to the shell's body, and
 * writes the document to the response. Exceptions are logged and not rethrown, so a failure leaves
 * the response without a written page.
 */
package com.prilano.plugin.DueDateReminder.servlet;

import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.WeChatDescEntity;
import com.prilano.plugin.DueDateReminder.ao.service.WeChatDescService;
import com.prilano.plugin.DueDateReminder.utils.DsdUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * @Description  提供微信通知的消息展示链接的请求处理
 */
@Slf4j
public class ChatTemplateServlet extends HttpServlet {


    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        // Both HTTP methods share the same handling, so a plain link and a form post show the same
        // page.
        handle(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        handle(req, resp);
    }

    protected void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        try {
            // 解析一个页面HTML
            String generatePage = generatePage("/templates/chat-template.html");
            Document document = Jsoup.parse(generatePage);
            // The error block, an info icon above the localized message, is built on every request
            // before it is known whether it will be needed, and is reused for both the missing-id
            // and unknown-id cases.
            Document error = Jsoup.parseBodyFragment("" +
                    "<div style=\"text-align: center;margin-top: 50px;\">" +
                    "<svg width=\"200\" height=\"200\" viewBox=\"0 0 24 24\" style=\"color: #629EF4;fill: #FFFFFF;\" role=\"presentation\">" +
                    "<g fill-rule=\"evenodd\"><path d=\"M2 12c0 5.523 4.477 10 10 10s10-4.477 10-10S17.523 2 12 2 2 6.477 2 12z\" fill=\"currentColor\"></path>" +
                    "<rect fill=\"inherit\" x=\"11\" y=\"10\" width=\"2\" height=\"7\" rx=\"1\"></rect><circle fill=\"inherit\" cx=\"12\" cy=\"8\" r=\"1\"></circle>" +
                    "</g>" +
                    "</svg>"+
                    "<div style=\"font-size: 20px;font-weight: 600;margin-top:20px\">"+ DsdUtil.i18n("com.prilano.plugin.dueDateReminder.weChatDesc.error")+"</div>"+
                    "</div>");
            String contentId = req.getParameter("contentId");
            // An empty contentId and the literal text "null", as produced by concatenating a null
            // id into a link, both lead to the error block without a lookup.
            if(StringUtils.isEmpty(contentId) || "null".equals(contentId)){
                document.body().append(error.body().html());
            }else{
                WeChatDescService weChatDescService = DsdApp.getBean(WeChatDescService.class);
                // Long.valueOf throws on a non-numeric id; the outer catch only logs it, so no
                // page is written.
                WeChatDescEntity entity = weChatDescService.getWeChatDescEntityById(Long.valueOf(contentId));
                if(entity != null){
                    // The stored body is appended as HTML markup, and the larger font size is set
                    // only when a message was found.
                    document.body().append(entity.getBody());
                    document.body().attr("style", "font-size:18px");
                }else{
                    document.body().append(error.body().html());
                }
            }
            resp.getWriter().write(document.toString());
        } catch (Exception e) {
            log.error("handle() 遇到异常", e);
        }
    }

    /**
     * Same reading rules as in the report servlet: UTF-8, empty lines dropped, lines joined with
     * no separator.
     */
    private String generatePage(String path) throws IOException {
        log.info(">>>>>> generatePage");
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(ChatTemplateServlet.class.getResourceAsStream(path), StandardCharsets.UTF_8));
            String line;
            while (null != (line = br.readLine())) {
                if (StringUtils.isNotEmpty(line)) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } finally {
            if (null != br) {
                // Closing happens in finally, and a failure to close is only logged.
                try {
                    br.close();
                } catch (Exception e) {
                    log.error("关闭流异常");
                }
            }
        }
    }


}
