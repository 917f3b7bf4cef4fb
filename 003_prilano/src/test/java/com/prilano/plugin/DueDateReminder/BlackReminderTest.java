/*
 * Integration tests for reminder opt-outs, run on the host that ReminderJobsTest sets up. They
 * create reminders and tasks with ReminderJobsTest helpers. They follow the opt-out links as
 * anonymous requests and call the blackReminder REST as a given user. They then run the reminder
 * job and inspect the sent mail to confirm that opted-out items are left out.
 */
package com.prilano.plugin.DueDateReminder;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.common.UserStore;
import standin.confluence.mail.MailOutbox;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.prilano.plugin.DueDateReminder.ReminderTestHost.admin;
import static com.prilano.plugin.DueDateReminder.ReminderTestHost.call;
import static com.prilano.plugin.DueDateReminder.ReminderTestHost.json;
import static com.prilano.plugin.DueDateReminder.ReminderTestHost.request;
import static com.prilano.plugin.DueDateReminder.ReminderTestHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Opt-outs ("don't remind me"): the REST, the two link servlets, and their effect on the next reminder. */
public class BlackReminderTest {
    static final String REST = "/rest/dueDateReminder/1.0/blackReminder/";
    static long pageId;
    static long opsPageId;

    @BeforeClass
    public static void setUp() throws Exception {
        // Reuses the reminder host with its REM space and page. The extra space OPS, with page
        // Shipping, holds tasks outside REM.
        ReminderJobsTest.setUp();
        pageId = ReminderJobsTest.pageId;
        admin("POST", "/rest/standin/1.0/spaces", "{\"key\":\"OPS\",\"name\":\"Operations\"}");
        opsPageId = json(admin("POST", "/rest/standin/1.0/pages",
                "{\"spaceKey\":\"OPS\",\"title\":\"Shipping\",\"body\":\"<p>ship</p>\"}")).getLongValue("id");
    }

    /**
     * Returns the text after the last dash, e.g. "page-reminder-42" gives "42".
     */
    static String configId(String job) {
        return job.substring(job.lastIndexOf('-') + 1);
    }

    @Test
    public void pageLinkAsksFirstThenStoresTheOptOutWhichIsListedAndDeletable() throws Exception {
        String id = configId(ReminderJobsTest.pageReminder(LocalDate.now().toString(), "gina"));
        // type=1 is a page opt-out. Without action=confirm the servlet only renders a question,
        // which the empty list checked afterwards confirms.
        String link = "/plugins/servlet/dueDateReminder/black-add-report.html?param=follow&userKey=gina&type=1&contentConfigId=" + id;

        // The request is anonymous (null user), so the link identifies the user by userKey alone.
        String ask = request("GET", link, null, null)[1];
        assertTrue(ask, ask.contains("Gina, do you want to stop receiving this reminder?") && ask.contains("Ship it"));
        assertEquals("[]", call("GET", REST + "getMyDisabledReminders/1", null, "gina"));

        String done = request("GET", link + "&action=confirm", null, null)[1];
        assertTrue(done.contains("You will no longer receive this page reminder."));
        JSONArray mine = JSON.parseArray(call("GET", REST + "getMyDisabledReminders/1", null, "gina"));
        assertEquals(1, mine.size());
        assertEquals("Release plan", mine.getJSONObject(0).getString("pageTitle"));

        // Deleting by the listed id must bring the list back to empty.
        call("DELETE", REST + "delete/" + mine.getJSONObject(0).getString("id"), null, "gina");
        assertEquals("[]", call("GET", REST + "getMyDisabledReminders/1", null, "gina"));
    }

    @Test
    public void taskLinkStopsTheTasksOfItsSpaceAndAnAllSpaceOptOutStopsTheRest() throws Exception {
        String job = ReminderJobsTest.taskReminderOn();
        LocalDate due = LocalDate.now().plusDays(1);
        ReminderJobsTest.task(pageId, "erin", due, "Pack the boxes");
        // The same user gets one due task in each space, so an opt-out limited to REM can be told
        // apart from one covering all spaces.
        ReminderJobsTest.task(opsPageId, "erin", due, "Call the carrier");

        // A confirmed type=3 opt-out for space REM, covering tasks due before due plus two days.
        String page = request("GET", "/plugins/servlet/dueDateReminder/black-added-report.html?userKey=erin&type=3&spaces=REM&beforeDate="
                + due.plusDays(2) + "&action=confirm", null, null)[1];
        assertTrue(page.contains("You will no longer receive reminders of these tasks."));
        ReminderJobsTest.run(job);
        List<MailOutbox.SentMail> mails = ReminderJobsTest.mailTo("erin");
        // Exactly one mail is sent, and it lists only the OPS task.
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).body.contains("Call the carrier"));
        assertFalse(mails.get(0).body.contains("Pack the boxes"));

        // An opt-out with no spaces covers all spaces. After the job runs again the mail count
        // stays at 1, so no new mail went out.
        assertEquals("200", request("GET", REST + "autoAddFromUrl?type=3&userKey=erin&beforeDate=" + due.plusDays(30), null, null)[0]);
        ReminderJobsTest.run(job);
        assertEquals(1, ReminderJobsTest.mailTo("erin").size());
    }

    @Test
    public void restRejectsIncompleteAndRepeatedOptOuts() throws Exception {
        user("hank");
        String id = configId(ReminderJobsTest.pageReminder(LocalDate.now().toString(), "hank"));
        // Without contentConfigId, a page opt-out (type 1) fails with the missing-page message and
        // a space opt-out (type 3) with the missing-space message.
        assertTrue(call("POST", REST + "add", "{\"type\":1}", "hank").contains("The page of this reminder no longer exists."));
        assertTrue(call("POST", REST + "add", "{\"type\":3}", "hank").contains("The space of this reminder no longer exists."));
        assertEquals("200", request("POST", REST + "add", "{\"type\":1,\"contentConfigId\":" + id + "}", "hank")[0]);
        // A second identical add is refused as a duplicate.
        assertTrue(call("POST", REST + "add", "{\"type\":1,\"contentConfigId\":" + id + "}", "hank").contains("You have already blocked this reminder."));
        // autoAddFromUrl without a userKey answers with the incomplete-parameters text. A type 2
        // opt-out without a chosen column is also refused.
        assertTrue(request("GET", REST + "autoAddFromUrl?type=1&contentConfigId=" + id, null, null)[1].contains("参数不完全"));
        assertTrue(request("POST", REST + "addFromUrlNoAuth", "{\"type\":2,\"userkey\":\"hank\",\"contentConfigId\":" + id + "}", null)[1]
                .contains("请选择要屏蔽的到期日提醒列"));
    }

    @Test
    public void remindersToMeListsConfigsWhoseGroupHoldsTheUserByWholeKey() throws Exception {
        // Only the first user joins group movers. The second user's name is a substring of the
        // first one's, and the expected empty list shows that a partial match does not count.
        UserStore users = ReminderTestHost.host.getHostContext().getBean(UserStore.class);
        users.addToGroup(user("joann"), "movers");
        user("ann");
        Map<String, Object> config = new HashMap<>();
        config.put("pageId", opsPageId);
        config.put("targetType", "page");
        config.put("remindDate", LocalDate.now().toString());
        config.put("reminderTime", "09:00");
        config.put("ruleCheckouts", "1");
        config.put("enableAfterExpiration", 0);
        config.put("remarks", "Movers");
        // Only otherUsers is on, so the selected group is the only source of recipients.
        config.put("receiveCrowd", "{\"creator\":0,\"mender\":0,\"follower\":0,\"otherUsers\":1}");
        config.put("userGroupsSelected", Collections.singletonMap("group", Collections.singletonList("movers")));
        admin("POST", "/rest/dueDateReminder/1.0/content/addConfig", config);

        assertEquals(Collections.singletonList("Shipping"), titles(call("GET", REST + "remindersToMe/page?space=OPS", null, "joann")));
        assertEquals(Collections.emptyList(), titles(call("GET", REST + "remindersToMe/page?space=OPS", null, "ann")));
    }

    static List<String> titles(String json) {
        return JSON.parseArray(json).stream().map(o -> ((com.alibaba.fastjson2.JSONObject) o).getString("pageTitle"))
                .collect(Collectors.toList());
    }
}
