/*
 * Drives the app's tracker-webhook endpoint with hand-built issue events and checks which chat
 * text-card titles reach zhangsan. Each notification test first records the size of the chat
 * outbox, then posts a webhook and reads back only the messages added after that count, so
 * messages from set-up calls and earlier tests stay out of the assertion. The two issue helpers
 * build the issue fragment, with a fixed summary and an admin reporter, and differ only in the
 * resolution literal. The last test covers the user-update event and the add/update/list webhook
 * endpoints.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static com.prilano.plugin.enterPriseWeChatToolKits.controller.JiraCustomerControllerTest.createRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.servers.chat.ChatOutbox;
import standin.servers.tracker.TrackerDirectory;

/**
 * Tracker webhooks become chat messages to the reporter (zhangsan is bound to admin); user events reach the
 * tracker; webhooks are managed.
 */
public class JiraWebhooksControllerTest {

    private static final String JSON_TYPE = "application/json";

    @BeforeClass
    public static void start() throws Exception {
        // Must run before any get or post here, since those take paths relative to the running
        // app.
        StandinApp.start();
    }

    /**
     * Skips the first count outbox messages, keeps those whose touser is zhangsan and maps each to
     * its textcard title. A message to zhangsan without a textcard would make getJSONObject return
     * null and throw. Example: the outbox holds 10 messages before a webhook and 12 after, and one
     * of the new ones goes to zhangsan; the result is a one-element list that prints as "[Request
     * status changed]".
     */
    private static List<String> titlesSentAfter(int count) {
        return StandinApp.chat.state(ChatOutbox.class).sent().stream().skip(count).filter(m -> "zhangsan".equals(m.getString("touser")))
                .map(m -> m.getJSONObject("textcard").getString("title")).collect(Collectors.toList());
    }

    private static String issue(String id) {
        // Passes the JSON literal null, so the issue is unresolved.
        return issue(id, "null");
    }

    private static String issue(String id, String resolution) {
        // The resolution is inserted unquoted, so callers pass a JSON literal such as null or
        // {"name":"Done"}. The result has no outer braces and is meant to be concatenated between
        // other top-level fields.
        return "\"issue\":{\"id\":\"" + id + "\",\"fields\":{\"summary\":\"Printer jam\",\"reporter\":{\"name\":\"admin\",\"key\":\"JIRAUSER10000\"},\"resolution\":" + resolution + "}}";
    }

    @Test
    public void statusChangeAndCommentAreSentToTheReporter() throws Exception {
        // Creates a request reported by admin and moves it through transition 11 before counting,
        // so messages from these calls are excluded.
        String id = createRequest("admin", "Printer jam");
        get("/jiraCustomer/updateRequestStatus?userName=admin&issueId=" + id + "&transitionId=11");
        int sent = StandinApp.chat.state(ChatOutbox.class).sent().size();
        // The final brace closes the whole event object, so this fragment must come last.
        String changed = ",\"changelog\":{\"items\":[{\"field\":\"status\",\"toString\":\"Resolved\"}]}}";
        // an unresolved issue (resolution null): the status change only; a resolution object: also the feedback request
        post("/jiraWebhooks/webhook", JSON_TYPE, "{\"webhookEvent\":\"jira:issue_updated\",\"issue_event_type_name\":\"issue_generic\",\"user\":{\"key\":\"JIRAUSER10100\"},"
                + issue(id) + changed);
        assertEquals("[Request status changed]", titlesSentAfter(sent).toString());
        // Re-counts so the first webhook's message is not counted twice.
        sent = StandinApp.chat.state(ChatOutbox.class).sent().size();
        post("/jiraWebhooks/webhook", JSON_TYPE, "{\"webhookEvent\":\"jira:issue_updated\",\"issue_event_type_name\":\"issue_generic\",\"user\":{\"key\":\"JIRAUSER10100\"},"
                + issue(id, "{\"name\":\"Done\"}") + changed);
        // A resolved issue yields both titles, with the status change first.
        assertEquals("[Request status changed, Request resolved]", titlesSentAfter(sent).toString());

        // Adds a public comment by lisi through the app and keeps the id from the reply's
        // values.id; the webhook carries only that id.
        String comment = JSON.parseObject(post("/jiraCustomer/addComment", JSON_TYPE, "{\"authorUserName\":\"lisi\",\"issueId\":" + id
                + ",\"isPublic\":true,\"body\":\"Fixed?\"}")).getJSONObject("values").getString("id");
        sent = StandinApp.chat.state(ChatOutbox.class).sent().size();
        post("/jiraWebhooks/webhook", JSON_TYPE, "{\"webhookEvent\":\"comment_created\",\"issue_event_type_name\":\"issue_commented\"," + issue(id)
                + ",\"comment\":{\"id\":\"" + comment + "\"}}");
        assertEquals("[New comment]", titlesSentAfter(sent).toString());
    }

    @Test
    public void switchedOffNoticesAreNotSent() throws Exception {
        String id = createRequest("admin", "Quiet please");
        // Status 0 turns notices off for the reporter key on this issue before the outbox is
        // counted.
        post("/jiraCustomer/updateNotice", JSON_TYPE, "{\"issueId\":\"" + id + "\",\"userKey\":\"JIRAUSER10000\",\"status\":0}");
        int sent = StandinApp.chat.state(ChatOutbox.class).sent().size();
        post("/jiraWebhooks/webhook", JSON_TYPE, "{\"webhookEvent\":\"jira:issue_updated\",\"issue_event_type_name\":\"issue_generic\",\"user\":{\"key\":\"JIRAUSER10100\"},"
                + issue(id) + ",\"changelog\":{\"items\":[{\"field\":\"status\",\"toString\":\"Resolved\"}]}}");
        assertEquals("[]", titlesSentAfter(sent).toString());
    }

    @Test
    public void userUpdatesReachTheTrackerAndWebhooksAreManaged() throws Exception {
        // The user_updated event carries the new displayName Chief, and the check reads the
        // tracker's binding for zhangsan.
        post("/jiraWebhooks/webhook", JSON_TYPE, "{\"webhookEvent\":\"user_updated\",\"user\":{\"key\":\"JIRAUSER10000\",\"name\":\"admin\","
                + "\"emailAddress\":\"admin@example.com\",\"displayName\":\"Chief\"}}");
        assertEquals("Chief", StandinApp.tracker.state(TrackerDirectory.class).bindings.get("zhangsan").getString("displayName"));

        // Registers a webhook that points back at the app's own webhook URL; the id in the reply
        // is used by the update that follows.
        JSONObject added = JSON.parseObject(post("/jiraWebhooks/addWebHook", JSON_TYPE, "{\"name\":\"chat\",\"url\":\"" + StandinApp.base
                + "/jiraWebhooks/webhook\",\"events\":[\"jira:issue_updated\"],\"excludeBody\":false}"));
        // Sends only id and name, and the list must show the new name.
        post("/jiraWebhooks/updateWebHook", JSON_TYPE, "{\"id\":\"" + added.getString("id") + "\",\"name\":\"chat 2\"}");
        assertTrue(get("/jiraWebhooks/getWebHook").contains("\"name\":\"chat 2\""));
        // An unknown id 999 is reported as status "500" in the body, not as a thrown error.
        assertEquals("500", JSON.parseObject(post("/jiraWebhooks/updateWebHook", JSON_TYPE, "{\"id\":\"999\",\"name\":\"x\"}")).getString("status"));
    }
}
