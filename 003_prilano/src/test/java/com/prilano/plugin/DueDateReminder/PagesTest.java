/*
 * Checks against the shared ReminderTestHost that every web action renders its heading, that each
 * page links its entry-point script right before </head> and the host serves that script, that the
 * chat-template servlet shows a stored message or a fallback text, and that the web-item
 * conditions follow the licence state and the access mode. The licence state and plug-in
 * parameters are host-wide, so the condition test puts them back in a finally block.
 */
package com.prilano.plugin.DueDateReminder;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.prilano.plugin.DueDateReminder.ao.service.WeChatDescService;
import com.prilano.plugin.DueDateReminder.bean.WeChatDescBean;
import com.prilano.plugin.DueDateReminder.condition.ReadWriteAccessModeCondition;
import com.prilano.plugin.DueDateReminder.license.LicenseValidCondition;
import com.prilano.plugin.DueDateReminder.view.condition.LicenseInfoCondition;
import com.prilano.plugin.DueDateReminder.view.condition.PageLicenseCondition;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.prilano.plugin.DueDateReminder.ReminderTestHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The web actions' pages, the chat message page and the web-item conditions. */
public class PagesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ReminderTestHost.start();
    }

    @Test
    public void theSevenActionsRenderTheirViews() throws Exception {
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("/plugins/dueDateReminder/start.action", "Date Reminder for Confluence");
        pages.put("/plugins/dueDateReminder/global-config.action", "Reminder settings");
        pages.put("/plugins/dueDateReminder/reminder-config.action", "Due date reminders");
        pages.put("/plugins/dueDateReminder/task-reminder.action", "Task reminders");
        pages.put("/plugins/dueDateReminder/license.action", "Licence");
        pages.put("/plugins/dueDateReminder/license-offline.action", "Licence");
        pages.put("/users/prilano-block-reminder.action?type=3", "Blocked reminders");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            // request answers the status and the body as strings, so the status is compared with
            // "200".
            String[] answer = request("GET", page.getKey(), null, "admin");
            assertEquals(page.getKey(), "200", answer[0]);
            assertTrue(page.getKey(), answer[1].contains("<h1>" + page.getValue() + "</h1>"));
        }
        // Without a type argument the block-reminder page must still render.
        assertTrue(request("GET", "/users/prilano-block-reminder.action", null, "admin")[1].contains("Administrator"));
    }

    /** Each page names its web resource's script before its head ends, and the host serves that script. */
    @Test
    public void eachPageCarriesItsScript() throws Exception {
        String[][] pages = {
                {"/plugins/dueDateReminder/start.action", "dueReminderStartPage", "start-page.js", "global/getEmailStatus"},
                {"/plugins/dueDateReminder/global-config.action", "globalConfig", "global-config.js", "addTimeFormat"},
                {"/plugins/dueDateReminder/license.action", "licenseInfo", "license.js", "createOrUpdateKey"},
                {"/users/prilano-block-reminder.action?type=3", "userInfoMenu", "block-reminder.js", "remindersToMe"},
                {"/plugins/dueDateReminder/reminder-config.action", "reminderConfig", "reminder-config.js", "content/addConfig"},
                {"/plugins/dueDateReminder/task-reminder.action", "taskReminder", "task-reminder.js", "saveConfigScheme"}};
        for (String[] p : pages) {
            String page = request("GET", p[0], null, "admin")[1];
            // The script URL is built from the entry-point resource key, for example
            // "entrypoint-globalConfig100/global-config.js".
            String script = "/download/resources/com.prilano.plugin.DueDateReminder:entrypoint-" + p[1] + "100/" + p[2];
            assertTrue(page, page.contains("<script src=\"" + script + "\"></script>\n</head>"));
            // p[3] is text that appears in that script, which ties the URL to the right file.
            assertTrue(p[0], request("GET", script, null, "admin")[1].contains(p[3]));
        }
    }

    @Test
    public void chatPageShowsTheStoredMessageOrSaysItIsGone() throws Exception {
        long id = ReminderTestHost.bean(WeChatDescService.class)
                .addWeChatDesc(new WeChatDescBean("<table><tr><td>Crates are due</td></tr></table>")).getID();
        String path = "/plugins/servlet/dueDateReminder/chat-template.html";
        assertTrue(request("GET", path + "?contentId=" + id, null, null)[1].contains("Crates are due"));
        // An id 1000 past the stored one and a request without contentId both get the fallback
        // text.
        assertTrue(request("GET", path + "?contentId=" + (id + 1000), null, null)[1].contains("The message does not exist or has expired."));
        assertTrue(request("GET", path, null, null)[1].contains("The message does not exist or has expired."));
    }

    static boolean shows(Class<? extends BaseConfluenceCondition> type) {
        // The condition is built by the plug-in's bean factory with constructor autowiring, so it
        // receives the plug-in's services, and it is asked with an empty context.
        BaseConfluenceCondition condition = (BaseConfluenceCondition) ReminderTestHost.host.getPluginContext()
                .getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        return condition.shouldDisplay(Collections.emptyMap(), null);
    }

    @Test
    public void conditionsDecideByLicenceAndAccessMode() {
        // This is the live parameter map of the plug-in information, so writing to it changes what
        // the conditions read.
        Map<String, String> params = ReminderTestHost.host.getPlugin().getPluginInformation().getParameters();
        try {
            ReminderTestHost.licensed(false);
            assertEquals(false, shows(PageLicenseCondition.class));
            assertEquals(true, shows(LicenseInfoCondition.class));
            assertEquals(false, shows(LicenseValidCondition.class));
            ReminderTestHost.licensed(true);
            assertEquals(true, shows(PageLicenseCondition.class));
            assertEquals(false, shows(LicenseInfoCondition.class));
            assertEquals(true, shows(LicenseValidCondition.class));
            // offline installation: the marketplace licence does not count, no offline licence is stored
            params.put("atlassian-licensing-enabled", "false");
            assertEquals(false, shows(PageLicenseCondition.class));
            assertEquals(true, shows(LicenseInfoCondition.class));
        } finally {
            // Both the parameter and the licence are put back so that later tests run licensed and
            // online.
            params.put("atlassian-licensing-enabled", "true");
            ReminderTestHost.licensed(true);
        }
        // The condition takes a supplier of the access mode, so each mode can be given directly.
        assertEquals(true, new ReadWriteAccessModeCondition(() -> AccessMode.READ_WRITE).shouldDisplay(Collections.emptyMap(), null));
        assertEquals(false, new ReadWriteAccessModeCondition(() -> AccessMode.READ_ONLY).shouldDisplay(Collections.emptyMap(), null));
    }
}
