/*
 * Runs the scheduled page, column and task reminder jobs on demand and checks what reached mail
 * (MailOutbox), chat (WeChatMessageResource) and Slack. setUp licenses the plug-in, creates space
 * REM with the page "Release plan", turns the chat template on and adds a Slack token. A test adds
 * a config through the REST API, finds the job it scheduled with lastJob, triggers it with run,
 * and filters the recorded messages per recipient. The recordings build up across tests, so each
 * test uses recipients of its own.
 */
package com.prilano.plugin.DueDateReminder;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigSchemeService;
import com.prilano.plugin.DueDateReminder.manager.DsdTokenManager;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.common.UserStore;
import standin.confluence.mail.MailOutbox;
import standin.confluence.wechatcf.WeChatMessageResource;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.prilano.plugin.DueDateReminder.ReminderTestHost.admin;
import static com.prilano.plugin.DueDateReminder.ReminderTestHost.json;
import static com.prilano.plugin.DueDateReminder.ReminderTestHost.slack;
import static com.prilano.plugin.DueDateReminder.ReminderTestHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The scheduled page/column reminder (JobSendEmail) and task reminder (JobTaskReminder), run by "run now". */
public class ReminderJobsTest {
    /**
     * The "Release plan" page, which page reminders and tasks attach to.
     */
    static long pageId;

    @BeforeClass
    public static void setUp() throws Exception {
        ReminderTestHost.start();
        ReminderTestHost.licensed(true);
        admin("POST", "/rest/standin/1.0/spaces", "{\"key\":\"REM\",\"name\":\"Reminders\"}");
        pageId = json(admin("POST", "/rest/standin/1.0/pages",
                "{\"spaceKey\":\"REM\",\"title\":\"Release plan\",\"body\":\"<p>plan</p>\"}")).getLongValue("id");
        // chat channel on (off by default), Slack on
        JSONObject weChat = json(admin("GET", "/rest/dueDateReminder/1.0/global/initGlobalConfig", null)).getJSONObject("weChatTemplate");
        // configValue holds JSON as text, so it is parsed, changed and written back as text.
        JSONObject value = JSON.parseObject(weChat.getString("configValue"));
        value.put("enable", true);
        weChat.put("configValue", value.toJSONString());
        admin("PUT", "/rest/dueDateReminder/1.0/global/updateGlobalConfig", weChat);
        admin("POST", "/rest/dueDateReminder/1.0/slack/add", "{\"token\":\"xoxb-test\",\"switchState\":1}");
    }

    /** Adds a page reminder for these users and answers its job id. */
    static String pageReminder(String remindDate, String... users) throws Exception {
        return pageReminderWithRemarks(remindDate, "Ship it", users);
    }

    static String pageReminderWithRemarks(String remindDate, String remarks, String... users) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("pageId", pageId);
        config.put("targetType", "page");
        config.put("remindDate", remindDate);
        config.put("reminderTime", "09:00");
        config.put("ruleCheckouts", "1");
        config.put("remarks", remarks);
        // Only the listed users receive the reminder, because the creator, mender and follower
        // flags are 0.
        config.put("enableAfterExpiration", 0);
        config.put("receiveCrowd", "{\"creator\":0,\"mender\":0,\"follower\":0,\"otherUsers\":1}");
        // The config lists user keys, not user names.
        config.put("userGroupsSelected", Collections.singletonMap("user", Arrays.stream(users)
                .map(u -> user(u).getKey()).collect(Collectors.toList())));
        admin("POST", "/rest/dueDateReminder/1.0/content/addConfig", config);
        // Answers the newest reminder job, which is the one this config just scheduled.
        return lastJob("com.prilano.plugin.dateReminder.jobId-");
    }

    static String lastJob(String prefix) throws Exception {
        JSONArray jobs = JSON.parseArray(admin("GET", "/rest/standin/1.0/scheduler/jobs", null));
        // Comparing length first and then text gives the largest numeric suffix, so "jobId-10"
        // beats "jobId-9" although "9" sorts after "1" as text.
        return jobs.stream().map(j -> ((JSONObject) j).getString("jobId")).filter(id -> id.startsWith(prefix))
                .max((a, b) -> Integer.compare(a.length(), b.length()) != 0 ? Integer.compare(a.length(), b.length()) : a.compareTo(b))
                .orElseThrow(IllegalStateException::new);
    }

    static void run(String jobId) throws Exception {
        // The run endpoint must answer "success"; an unscheduled job gets 404 instead, as tested
        // below.
        assertEquals("success", json(admin("POST", "/rest/standin/1.0/scheduler/jobs/" + jobId + "/run", null)).getString("result"));
    }

    static List<MailOutbox.SentMail> mailTo(String name) {
        return ReminderTestHost.host.getHostContext().getBean(MailOutbox.class).getSent().stream()
                .filter(m -> m.to.equals(name + "@example.com")).collect(Collectors.toList());
    }

    static List<WeChatMessageResource.Received> chatTo(String name) {
        return WeChatMessageResource.received().stream()
                .filter(r -> r.body.contains("\"" + user(name).getKey() + "\"")).collect(Collectors.toList());
    }

    static List<com.alibaba.fastjson2.JSONObject> slackTo(String name) {
        // addUser answers the Slack user id for the address, and the messages are filtered on that
        // id.
        String id = slack.addUser(name + "@example.com");
        return slack.getMessages().stream().filter(m -> m.getString("user").equals(id))
                .map(m -> JSON.parseObject(m.toString())).collect(Collectors.toList());
    }

    @Test
    public void pageReminderGoesOutByMailChatAndSlackExceptToOptedOutUsers() throws Exception {
        String job = pageReminder(LocalDate.now().toString(), "alice", "bob");
        // The config id is the part of the job id after the last '-'.
        String configId = job.substring(job.lastIndexOf('-') + 1);
        // bob follows the "don't remind me" link of an earlier mail
        ReminderTestHost.request("GET", "/plugins/servlet/dueDateReminder/black-add-report.html?userKey="
                + user("bob").getKey() + "&type=1&contentConfigId=" + configId + "&action=confirm", null, null);

        run(job);

        List<MailOutbox.SentMail> mails = mailTo("alice");
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).subject.contains("Release plan"));
        assertTrue(mails.get(0).body.contains("Ship it"));
        // The mail must carry an attachment that exists as a file.
        assertTrue(mails.get(0).file.isFile());

        List<WeChatMessageResource.Received> chats = chatTo("alice");
        assertEquals(1, chats.size());
        // The chat call must carry the plug-in's current token and the code "00000".
        assertEquals(ReminderTestHost.bean(DsdTokenManager.class).getToken(), chats.get(0).token);
        assertEquals("00000", chats.get(0).code);
        String link = json(chats.get(0).body).getString("url");
        assertTrue(link, link.startsWith(ReminderTestHost.host.getBaseUrl() + "/plugins/servlet/dueDateReminder/chat-template.html?contentId="));

        List<JSONObject> slacks = slackTo("alice");
        assertEquals(1, slacks.size());
        assertTrue(slacks.get(0).getString("blocks"), slacks.get(0).getString("blocks").contains("Release plan"));

        assertEquals(0, mailTo("bob").size());
        assertEquals(0, chatTo("bob").size());
        assertEquals(0, slackTo("bob").size());
    }

    @Test
    public void slackGetsRemarksWithAQuoteAndALineBreak() throws Exception {
        run(pageReminderWithRemarks(LocalDate.now().toString(), "Say \"done\"\nthen ship", "ivan"));

        List<JSONObject> slacks = slackTo("ivan");
        assertEquals(1, slacks.size());
        // the remark as JSON text: Say \"done\"\nthen ship
        assertTrue(slacks.get(0).getString("blocks"), slacks.get(0).getString("blocks").contains("Say \\\"done\\\"\\nthen ship"));
    }

    @Test
    public void aRemovedRecipientDoesNotStopTheChatAndSlackMessagesOfTheOthers() throws Exception {
        String job = pageReminder(LocalDate.now().toString(), "kim", "judy");
        // kim is removed after the config is saved, so the job meets a recipient the host no
        // longer knows.
        ReminderTestHost.host.getHostContext().getBean(UserStore.class).remove("kim");

        run(job);

        assertEquals(1, chatTo("judy").size());
        assertEquals(1, slackTo("judy").size());
    }

    @Test
    public void nothingIsSentWithoutLicenceForDisabledConfigsOrOnOtherDays() throws Exception {
        // A remind date three days ahead must send nothing today.
        String later = pageReminder(LocalDate.now().plusDays(3).toString(), "carol");
        run(later);
        String today = pageReminder(LocalDate.now().toString(), "carol");
        admin("PUT", "/rest/dueDateReminder/1.0/content/updateEnable",
                "{\"id\":" + today.substring(today.lastIndexOf('-') + 1) + ",\"pageId\":" + pageId + ",\"enable\":0}");
        // disabling unschedules the job
        assertEquals("404", ReminderTestHost.request("POST", "/rest/standin/1.0/scheduler/jobs/" + today + "/run", null, "admin")[0]);
        String unlicensed = pageReminder(LocalDate.now().toString(), "carol");
        // The licence is off only for this run and is restored in finally.
        ReminderTestHost.licensed(false);
        try {
            run(unlicensed);
        } finally {
            ReminderTestHost.licensed(true);
        }
        // carol is on all three configs, so no message to her shows that none of the three sent
        // anything.
        assertEquals(0, mailTo("carol").size());
        assertEquals(0, chatTo("carol").size());
        assertEquals(0, slackTo("carol").size());
    }

    /** Turns on every task category of the default task scheme; answers its job id. */
    static String taskReminderOn() throws Exception {
        JSONObject config = json(admin("GET", "/rest/dueDateReminder/1.0/taskReminder/getDefaultConfig", null));
        // Turns on every category; dueWithinDays 7 covers tasks due within the next week.
        config.put("taskReminder", JSON.parseObject("{\"expiredTasks\":true,\"notDueDateTasks\":true,"
                + "\"dueWithinTasks\":true,\"dueWithinDays\":7,\"otherTasks\":true}"));
        admin("POST", "/rest/dueDateReminder/1.0/taskReminder/savaConfig", config);
        // The task job id is "taskJob-" followed by the default scheme's id.
        return "taskJob-" + ReminderTestHost.bean(TaskConfigSchemeService.class).getDefaultScheme().getID();
    }

    static void task(long pageId, String assignee, LocalDate due, String text) throws Exception {
        Map<String, Object> task = new HashMap<>();
        task.put("pageId", pageId);
        task.put("assignee", user(assignee).getName());
        // A null due date gives a task without one, which the notDueDateTasks category covers.
        task.put("dueDate", due == null ? null : due.toString());
        task.put("body", text);
        admin("POST", "/rest/standin/1.0/tasks", task);
    }

    @Test
    public void taskReminderGoesOutByMailAndSlack() throws Exception {
        String job = taskReminderOn();
        task(pageId, "dave", LocalDate.now().minusDays(1), "Write the notes");
        task(pageId, "dave", null, "Book the room");

        run(job);

        List<MailOutbox.SentMail> mails = mailTo("dave");
        assertEquals(1, mails.size());
        // Both of dave's tasks must arrive together in one mail.
        assertTrue(mails.get(0).body, mails.get(0).body.contains("Write the notes") && mails.get(0).body.contains("Book the room"));
        // The link back to type 3 may appear with its '&' escaped or not.
        assertTrue(mails.get(0).body.contains("type=3&amp;beforeDate=") || mails.get(0).body.contains("type=3&beforeDate="));
        List<JSONObject> slacks = slackTo("dave");
        assertEquals(1, slacks.size());
        assertTrue(slacks.get(0).getString("blocks").contains("Write the notes"));
    }

    @Test
    public void taskReminderReadsPastTheFirstThousandTasks() throws Exception {
        String job = taskReminderOn();
        // gwen's 1000 tasks come before henry's, so his mail shows the job reads beyond the first
        // thousand.
        for (int i = 0; i < 1000; i++) {
            task(pageId, "gwen", LocalDate.now().minusDays(2), "Old item " + i);
        }
        task(pageId, "henry", null, "The last task");

        run(job);

        assertEquals(1, mailTo("henry").size());
    }

    @Test
    public void columnReminderMailsTheDueRowsAndSendsTheTableAsImageToSlack() throws Exception {
        String today = LocalDate.now().toString();
        long tablePage = json(admin("POST", "/rest/standin/1.0/pages", "{\"spaceKey\":\"REM\",\"title\":\"Deliveries\",\"body\":"
                + "\"<table><tbody><tr><th>Item</th><th>Due</th></tr><tr><td>Crates</td><td>" + today + "</td></tr>"
                + "<tr><td>Pallets</td><td>2099-01-01</td></tr></tbody></table>\"}")).getLongValue("id");
        Map<String, Object> config = new HashMap<>();
        config.put("pageId", tablePage);
        config.put("targetType", "column");
        // pageTargets names the column header that holds the dates, read with dateTimeFormat.
        config.put("pageTargets", "Due");
        config.put("dateTimeFormat", "yyyy-MM-dd");
        config.put("remindDate", today);
        config.put("reminderTime", "09:00");
        config.put("ruleCheckouts", "1");
        config.put("enableAfterExpiration", 0);
        config.put("receiveCrowd", "{\"creator\":0,\"mender\":0,\"follower\":0,\"otherUsers\":1}");
        config.put("userGroupsSelected", Collections.singletonMap("user", Collections.singletonList(user("frank").getKey())));
        admin("POST", "/rest/dueDateReminder/1.0/content/addConfig", config);

        run(lastJob("com.prilano.plugin.dateReminder.jobId-"));

        List<MailOutbox.SentMail> mails = mailTo("frank");
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).body.contains("Crates") && !mails.get(0).body.contains("Pallets"));
        String frank = slack.addUser("frank@example.com");
        List<org.json.JSONObject> uploads = slack.getUploads().stream()
                .filter(u -> u.getString("channels").equals("D" + frank.substring(1))).collect(Collectors.toList());
        assertEquals(1, uploads.size());
        // More than 100 bytes and a .png name show that a rendered image was sent rather than an
        // empty file.
        assertTrue(uploads.get(0).getInt("size") > 100);
        assertTrue(uploads.get(0).getString("filename").endsWith(".png"));
    }

    @Test
    public void deletingATaskSchemeUnschedulesItsJob() throws Exception {
        // Saving a scheme schedules "taskJob-" plus its id, and deleting the scheme must remove
        // that job.
        String id = json(admin("POST", "/rest/dueDateReminder/1.0/taskReminder/saveConfigScheme", "{\"name\":\"Ops\"}")).getString("id");
        assertTrue(admin("GET", "/rest/standin/1.0/scheduler/jobs", null).contains("\"taskJob-" + id + "\""));
        admin("DELETE", "/rest/dueDateReminder/1.0/taskReminder/deleteScheme/" + id, null);
        assertFalse(admin("GET", "/rest/standin/1.0/scheduler/jobs", null).contains("\"taskJob-" + id + "\""));
    }
}
