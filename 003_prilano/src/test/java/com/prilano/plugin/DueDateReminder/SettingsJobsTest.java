/*
 * Drives the due-date reminder plug-in's REST resources end to end inside a wiki host started once
 * for the whole class, and checks the settings each request stores and the scheduler jobs they
 * create, change or remove. The class setup creates a user in group dev-team and the spaces DEV
 * and OPS, which later tests search, link and write pages into. Every request goes through the two
 * call overloads, with json and array parsing the reply body. The licence is static state on
 * StandinPluginLicenseManager, so it is cleared after each test to keep one test's licence from
 * changing another's results.
 */
package com.prilano.plugin.DueDateReminder;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.util.Option;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.confluence.upm.StandinPluginLicenseEventRegistry;
import standin.confluence.upm.StandinPluginLicenseManager;
import standin.host.StandinHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plug-in's settings in the stand-in wiki host, called over HTTP as admin. */
public class SettingsJobsTest {
    /**
     * The quotes are written as a backslash before a quote because this markup is pasted inside a
     * JSON string by page(). Owner holds a user link for the user-column recipients, Due holds a
     * plain date for the yyyy-MM-dd format, and Review holds a time element for the macroDate
     * format.
     */
    private static final String TABLE = "<table><tbody><tr><th>Task</th><th>Owner</th><th>Due</th><th>Review</th></tr>"
            + "<tr><td>Design</td><td><ac:link><ri:user ri:userkey=\\\"alice\\\" /></ac:link></td><td>2030-01-20</td>"
            + "<td><time datetime=\\\"2030-01-22\\\" /></td></tr></tbody></table>";
    /**
     * Started once in start() and shared by every test, so pages, rules and configs made by one
     * test stay visible to the others.
     */
    private static StandinHost host;
    /**
     * Base URL of the plug-in's own REST resources.
     */
    private static String rest;
    /**
     * Base URL of the host's own REST resources, used to create users, spaces and pages and to
     * list scheduler jobs.
     */
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 leaves the choice of port to the host, so the base URLs are read back from it and
        // not built by hand.
        host = StandinHost.start("wiki", 0);
        rest = host.getBaseUrl() + "/rest/dueDateReminder/1.0/";
        admin = host.getBaseUrl() + "/rest/standin/1.0/";
        // The group is searched for by spaceAndUserPickersSearch, and this user is the
        // non-administrator refused in the admin-only tests.
        call("POST", admin + "users", "{\"name\":\"alice\",\"displayName\":\"Alice Li\",\"email\":\"alice@example.com\",\"groups\":[\"dev-team\"]}");
        // Both spaces are set up here because the picker test expects exactly DEV and OPS to match
        // its queries.
        call("POST", admin + "spaces", "{\"key\":\"DEV\",\"name\":\"Development\"}");
        call("POST", admin + "spaces", "{\"key\":\"OPS\",\"name\":\"Operations\"}");
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @After
    public void noLicence() {
        // Tests that install a licence would otherwise leave it set for the tests after them.
        StandinPluginLicenseManager.setLicense(null);
    }

    @Test
    public void enablingSeedsSettingsAndSchedulesTheDefaultTaskScheme() throws Exception {
        JSONObject global = json("GET", rest + "global/initGlobalConfig", null);
        assertTrue(global.getJSONObject("emailTemplate").getString("configValue").contains("\"enable\":true"));
        assertTrue(global.getJSONObject("weChatTemplate").getString("configValue").contains("\"enable\":false"));
        assertTrue(global.getJSONArray("timeFormat").size() >= 7);
        assertEquals(0, array("GET", rest + "remindRule/getRemindRule", null).getJSONObject(0).getIntValue("type"));
        JSONObject job = job("taskJob-1");
        assertEquals("0 00 08 * * ? *", job.getString("cron"));
        assertTrue(job.getBooleanValue("runnable"));
    }

    @Test
    public void columnConfigIsAddedReadRescheduledDisabledAndDeleted() throws Exception {
        long pageId = page("Plan");
        assertEquals("Due", json("GET", rest + "content/" + pageId + "/tables/columns?dateType=yyyy-MM-dd", null)
                .getJSONArray("columnResults").getJSONObject(0).getString("columnName"));
        assertEquals("Review", json("GET", rest + "content/" + pageId + "/tables/columns?dateType=macroDate", null)
                .getJSONArray("columnResults").getJSONObject(0).getString("columnName"));
        assertEquals(200, call("POST", rest + "content/addConfig", config(pageId, "Due", "07:05")).code);
        JSONObject config = array("GET", rest + "content/getPageConfig?pageId=" + pageId, null).getJSONObject(0);
        assertEquals("[\"Owner\"]", config.getJSONArray("userColumnsSelected").toString());
        String jobId = "com.prilano.plugin.dateReminder.jobId-" + config.getIntValue("id");
        assertEquals("0 5 7 * 1-12 ? *", job(jobId).getString("cron"));

        // Changing only the reminder time to 18:40 must reschedule the same job id, which becomes
        // minute 40 and hour 18.
        config.put("reminderTime", "18:40");
        call("PUT", rest + "content/updateContentConfig", config.toString());
        assertEquals("0 40 18 * 1-12 ? *", job(jobId).getString("cron"));
        assertEquals(200, call("PUT", rest + "content/updateEnable", "{\"id\":" + config.getIntValue("id") + ",\"enable\":0}").code);
        // Turning the config off with enable 0 removes the job entirely, and job() returns null
        // when it finds no such job.
        assertEquals(null, job(jobId));
        call("DELETE", rest + "content/deletePageConfig/" + config.getIntValue("id"), null);
        assertEquals(0, array("GET", rest + "content/getPageConfig?pageId=" + pageId, null).size());
    }

    @Test
    public void remindRulesGiveThePreviewDates() throws Exception {
        int days = rule("{\"advanceRemind\":3,\"advanceRemindType\":1,\"enableRepeat\":1,\"apartTime\":2}");
        int weeks = rule("{\"advanceRemind\":1,\"advanceRemindType\":2,\"appointedDay\":\"1,3\",\"enableRepeat\":0}");
        int months = rule("{\"advanceRemind\":1,\"advanceRemindType\":3,\"appointedDay\":\"5,31\",\"enableRepeat\":0}");
        JSONArray preview = array("POST", rest + "remindRule/remindDates", "{\"ruleCheckouts\":\"" + days + "," + weeks + "," + months
                + "\",\"remindDate\":\"2030-01-15\",\"reminderTime\":\"09:00\",\"targetType\":\"page\",\"enableAfterExpiration\":1,"
                + "\"laterEveryType\":2,\"laterEveryNumber\":2,\"laterReminderDays\":\"5\",\"laterDeadline\":\"2030-02-28\"}");
        // Only the date part is compared, so the expected list comes out sorted, with the three
        // rules' dates merged in.
        List<String> dates = preview.stream().map(d -> ((JSONObject) d).getString("dateTime").substring(0, 10)).collect(Collectors.toList());
        assertEquals("[2029-12-05, 2029-12-31, 2030-01-07, 2030-01-09, 2030-01-12, 2030-01-14, 2030-01-18, 2030-02-01, 2030-02-15]",
                dates.toString());
        assertEquals(1, preview.getJSONObject(0).getIntValue("status"));

        // A rule list that is not made of numeric ids is refused with 400 rather than skipped.
        assertEquals(400, call("POST", rest + "remindRule/remindDates", "{\"ruleCheckouts\":\"x\",\"remindDate\":\"2030-01-15\",\"reminderTime\":\"09:00\"}").code);
        call("POST", rest + "remindRule/updateRemindRule", "{\"id\":" + days + ",\"advanceRemind\":1,\"advanceRemindType\":1,\"enableRepeat\":0,\"type\":1}");
        assertEquals(1, json("GET", rest + "remindRule/getRemindRule/" + days, null).getIntValue("advanceRemind"));
        assertEquals(200, call("DELETE", rest + "remindRule/deleteRemindRule/0/" + months, null).code);
    }

    @Test
    public void anotherUserCannotUpdateARemindRule() throws Exception {
        call("POST", admin + "users", "{\"name\":\"lena\",\"password\":\"lena\",\"groups\":[\"confluence-users\"]}");
        int days = rule("{\"advanceRemind\":4,\"advanceRemindType\":1,\"enableRepeat\":0}");
        call("POST", rest + "remindRule/updateRemindRule", "{\"id\":" + days + ",\"advanceRemind\":9,\"advanceRemindType\":1,\"enableRepeat\":0,\"type\":1}", "lena");
        assertEquals(4, json("GET", rest + "remindRule/getRemindRule/" + days, null).getIntValue("advanceRemind"));
    }

    /**
     * An empty laterReminderDays leaves the later-reminder pass with no weekday to land on. The 60
     * second limit makes a preview that never finishes fail the test instead of hanging the run.
     */
    @Test(timeout = 60000)
    public void laterRemindersOnNoDaysStillGiveThePreview() throws Exception {
        int days = rule("{\"advanceRemind\":3,\"advanceRemindType\":1,\"enableRepeat\":0}");
        // Unit codes 2 and 3 are tried in turn. Each must return only the single date 3 days
        // before the due date, with no later reminders added.
        for (int unit = 2; unit <= 3; unit++) {
            JSONArray preview = array("POST", rest + "remindRule/remindDates", "{\"ruleCheckouts\":\"" + days + "\",\"remindDate\":\"2030-01-15\","
                    + "\"reminderTime\":\"09:00\",\"targetType\":\"page\",\"enableAfterExpiration\":1,\"laterEveryType\":" + unit
                    + ",\"laterEveryNumber\":1,\"laterReminderDays\":\"\"}");
            assertEquals("2030-01-12 09:00", preview.getJSONObject(0).getString("dateTime"));
            assertEquals(1, preview.size());
        }
    }

    @Test
    public void dateFormatsAreAddedCheckedAndDeleted() throws Exception {
        assertEquals(200, call("POST", rest + "global/addTimeFormat", "{\"configValue\":\"dd.MM.yyyy\"}").code);
        assertTrue(array("GET", rest + "global/getTimeFormat", null).contains("dd.MM.yyyy"));
        assertEquals("Invalid date format: it must hold a year, a month and a day.",
                json("POST", rest + "global/addTimeFormat", "{\"configValue\":\"MM-dd\"}").getString("errMsg"));
        long used = timeFormatId("yyyy-MM-dd");
        call("POST", rest + "content/addConfig", config(page("Formats"), "Due", "08:00"));
        assertEquals(400, call("DELETE", rest + "global/deleteTimeFormat/" + used, null).code);
        assertEquals(200, call("DELETE", rest + "global/deleteTimeFormat/" + timeFormatId("dd.MM.yyyy"), null).code);
        assertFalse(array("GET", rest + "global/getTimeFormat", null).contains("dd.MM.yyyy"));

        // The email template's enable flag drives the emailEnabled field of global/status, while
        // getEmailStatus still reports the email service as present whatever the flag is set to.
        JSONObject email = json("GET", rest + "global/initGlobalConfig", null).getJSONObject("emailTemplate");
        email.put("configValue", "{\"subject\":\"Due\",\"body\":\"${pageName}\",\"enable\":false}");
        call("PUT", rest + "global/updateGlobalConfig", email.toString());
        assertFalse(json("GET", rest + "global/status", null).getBooleanValue("emailEnabled"));
        assertTrue(json("GET", rest + "global/getEmailStatus", null).getBooleanValue("emailService"));
        email.put("configValue", "{\"subject\":\"Due\",\"body\":\"${pageName}\",\"enable\":true}");
        call("PUT", rest + "global/updateGlobalConfig", email.toString());
        assertTrue(json("GET", rest + "global/status", null).getBooleanValue("emailEnabled"));
    }

    @Test
    public void onlyAdministratorsChangeGlobalSettings() throws Exception {
        assertEquals(403, call("POST", rest + "global/addTimeFormat", "{\"configValue\":\"dd-MM-yyyy\"}", "alice").code);
        assertFalse(array("GET", rest + "global/getTimeFormat", null).contains("dd-MM-yyyy"));
        JSONObject email = json("GET", rest + "global/initGlobalConfig", null).getJSONObject("emailTemplate");
        assertEquals(403, call("PUT", rest + "global/updateGlobalConfig", email.toString(), "alice").code);
    }

    @Test
    public void slackSettingsAreStoredAndSwitch() throws Exception {
        call("POST", rest + "slack/add", "{\"token\":\"xoxb-1\"}");
        JSONObject slack = json("GET", rest + "slack/slackConfig", null);
        assertEquals("xoxb-1", slack.getString("token"));
        assertTrue(json("GET", rest + "global/status", null).getBooleanValue("slackEnabled"));
        call("POST", rest + "slack/add", "{\"id\":" + slack.getIntValue("id") + ",\"token\":\"xoxb-2\",\"switchState\":0}");
        assertEquals("xoxb-2", json("GET", rest + "slack/slackConfig", null).getString("token"));
        assertFalse(json("GET", rest + "global/status", null).getBooleanValue("slackEnabled"));
        assertEquals("Please enter the Slack token.", json("POST", rest + "slack/send", "{\"email\":\"a@b.c\"}").getString("errMsg"));
    }

    @Test
    public void taskSchemeIsSavedLinkedToSpacesAndDeleted() throws Exception {
        int id = json("POST", rest + "taskReminder/saveConfigScheme", "{\"name\":\"Dev\"}").getIntValue("id");
        int configId = json("GET", rest + "taskReminder/getScheme?id=" + id, null).getJSONObject("taskConfig").getIntValue("id");
        assertEquals(200, call("POST", rest + "taskReminder/savaConfig", "{\"id\":" + configId + ",\"taskReminder\":{\"expiredTasks\":true,"
                + "\"dueWithinDays\":5},\"taskReminderTime\":{\"everyNumber\":1,\"everyType\":2,\"reminderTime\":\"09:45\",\"reminderDays\":[1,5]},"
                + "\"taskRecipient\":{\"recipientType\":1}}").code);
        assertEquals("0 45 09 ? * MON,FRI *", job("taskJob-" + id).getString("cron"));
        call("POST", rest + "taskReminder/associativeSpace", "{\"id\":" + id + ",\"spaces\":[\"DEV\"]}");
        assertEquals(id, json("GET", rest + "taskReminder/getTaskSchemeBySpaceKey?spaceKey=DEV", null).getIntValue("id"));
        assertEquals("DEV", json("GET", rest + "taskReminder/getScheme?id=" + id, null).getJSONArray("spaceBeans").getJSONObject(0).getString("key"));
        call("POST", rest + "taskReminder/disassociateSpace", "{\"id\":" + id + ",\"spaces\":[\"DEV\"]}");
        assertEquals(0, json("GET", rest + "taskReminder/getScheme?id=" + id, null).getJSONArray("spaces").size());
        // Linking a scheme to an empty space list is refused with 400.
        assertEquals(400, call("POST", rest + "taskReminder/associativeSpace", "{\"id\":" + id + ",\"spaces\":[]}").code);
        call("DELETE", rest + "taskReminder/deleteScheme/" + id, null);
        // Deleting the scheme also removes its scheduled job.
        assertEquals(null, job("taskJob-" + id));
    }

    @Test
    public void spaceAndUserPickersSearch() throws Exception {
        assertEquals("[\"DEV\"]", keys(array("POST", rest + "space/getSpaces", "{\"q\":\"devel\"}")));
        assertEquals("[\"OPS\"]", keys(array("POST", rest + "space/getSpaces", "{\"excludeSpaceKeys\":[\"DEV\"]}")));
        assertEquals("[\"OPS\",\"DEV\"]", keys(array("POST", rest + "space/getSpaces", "{\"q\":\"oper\",\"value\":[\"DEV\"]}")));
        JSONArray users = array("POST", rest + "user/getUsersByKeys", "{\"keys\":\"alice,nobody\"}");
        assertEquals(1, users.size());
        assertEquals("Alice Li", users.getJSONObject(0).getString("displayName"));
        JSONObject found = json("POST", rest + "user/getUserAndGroup", "{\"q\":\"dev\",\"value\":\"{\\\"user\\\":[\\\"alice\\\"]}\"}");
        assertEquals("alice", found.getJSONArray("user").getJSONObject(0).getString("username"));
        assertEquals("[\"dev-team\"]", found.getJSONArray("group").toString());
    }

    @Test
    public void licenceRestSaysWhetherThereIsALicence() throws Exception {
        assertFalse(json("GET", rest + "license/loadLicenseInfo", null).getBooleanValue("valid"));
        assertEquals(2, json("GET", rest + "license/isShowLicExpireAlert", null).getIntValue("isShowLicExpireAlert"));
        assertEquals("The authorization code is invalid.",
                json("POST", rest + "license/createOrUpdateKey?content=QUJD", null).getString("result"));
        assertEquals(400, call("POST", rest + "license/updateLicenseInfo?licenseContent=QUJD", null).code);

        StandinPluginLicenseManager.setLicense(licence(false, 30, "A"));
        assertTrue(json("GET", rest + "license/loadLicenseInfo", null).getBooleanValue("valid"));
        assertEquals(0, json("GET", rest + "license/isShowLicExpireAlert", null).getIntValue("isShowLicExpireAlert"));
        StandinPluginLicenseManager.setLicense(licence(false, 2, "A"));
        assertEquals(1, json("GET", rest + "license/isShowLicExpireAlert", null).getIntValue("isShowLicExpireAlert"));
    }

    @Test
    public void moreThanThreeEvaluationLicencesEndTheTrial() throws Exception {
        StandinPluginLicenseEventRegistry events = host.getHostContext().getBean(StandinPluginLicenseEventRegistry.class);
        for (String raw : new String[]{"E1", "E2", "E2", "E3"}) {
            events.publish(new PluginLicenseAddedEvent("com.prilano.plugin.DueDateReminder", licence(true, 20, raw)));
        }
        StandinPluginLicenseManager.setLicense(licence(true, 20, "E3"));
        assertFalse(json("GET", rest + "license/getLicenseValues", null).getBooleanValue("isOverThreeOrExpired"));
        events.publish(new PluginLicenseAddedEvent("com.prilano.plugin.DueDateReminder", licence(true, 20, "E4")));
        assertTrue(json("GET", rest + "license/getLicenseValues", null).getBooleanValue("isOverThreeOrExpired"));
        assertFalse(json("GET", rest + "license/loadLicenseInfo", null).getBooleanValue("valid"));
    }

    @Test
    public void columnReminderMistakesAreRefused() throws Exception {
        long pageId = page("Twice");
        call("POST", rest + "content/addConfig", config(pageId, "Review", "08:00"));
        JSONObject again = json("POST", rest + "content/addConfig", config(pageId, "Review", "09:00"));
        assertEquals("These columns already have a reminder: [Review]", again.getString("errMsg"));
        assertEquals(500, call("POST", rest + "content/addConfig", config(pageId, "Due", "09:00").replace("\"ruleCheckouts\":\"1\",", "")).code);
        assertEquals(1, array("GET", rest + "content/getPageConfig?pageId=" + pageId, null).size());
    }

    @Test
    public void deletingAConfigKeepsTheRowMarksOfTheOthers() throws Exception {
        long pageId = page("Marks");
        call("POST", rest + "content/addConfig", config(pageId, "Review", "08:00"));
        call("POST", rest + "content/addConfig", config(pageId, "Due", "08:00"));
        JSONArray configs = array("GET", rest + "content/getPageConfig?pageId=" + pageId, null);
        int review = configs.getJSONObject(1).getIntValue("id");
        int due = configs.getJSONObject(0).getIntValue("id");
        call("POST", rest + "content/saveTable", "{\"pid\":\"" + review + "\",\"tableDataBase\":[{\"rowDataList\":"
                + "[{\"expireRemind\":0,\"expireLater\":1}]}]}");
        assertTrue(json("GET", admin + "pages/" + pageId, null).getString("body").contains("class=\"expirationReminder" + review + "\""));
        assertEquals(1, array("POST", rest + "content/restoreTable/" + review, null).size());
        call("DELETE", rest + "content/deletePageConfig/" + due, null);
        assertTrue(json("GET", admin + "pages/" + pageId, null).getString("body").contains("class=\"expirationReminder" + review + "\""));
    }

    @Test
    public void rowMarksTakeAShortRowAndAreSavedOnlyByTheCreatorOrAnAdministrator() throws Exception {
        String body = TABLE.replace("</tbody>", "<tr><td>Short</td></tr></tbody>");
        long pageId = json("POST", admin + "pages", "{\"spaceKey\":\"DEV\",\"title\":\"Short\",\"body\":\"" + body + "\"}").getLongValue("id");
        call("POST", rest + "content/addConfig", config(pageId, "Review", "08:00"));
        int id = array("GET", rest + "content/getPageConfig?pageId=" + pageId, null).getJSONObject(0).getIntValue("id");
        JSONArray rows = array("POST", rest + "content/restoreTable/" + id, null).getJSONObject(0).getJSONArray("rowDataList");
        assertEquals(1, rows.getJSONObject(1).getIntValue("isWarningIcon"));
        String marks = "{\"pid\":\"" + id + "\",\"tableDataBase\":[{\"rowDataList\":"
                + "[{\"expireRemind\":0,\"expireLater\":1},{\"expireRemind\":1,\"expireLater\":1}]}]}";
        assertEquals(403, call("POST", rest + "content/saveTable", marks, "alice").code);
        assertFalse(json("GET", admin + "pages/" + pageId, null).getString("body").contains("expirationReminder"));
        assertEquals(200, call("POST", rest + "content/saveTable", marks).code);
        assertTrue(json("GET", admin + "pages/" + pageId, null).getString("body").contains("expirationReminder" + id));
    }

    @Test
    public void deletingASpaceDropsItFromTaskSchemes() throws Exception {
        call("POST", admin + "spaces", "{\"key\":\"TMP\",\"name\":\"Temporary\"}");
        int id = json("POST", rest + "taskReminder/saveConfigScheme", "{\"name\":\"Tmp\"}").getIntValue("id");
        call("POST", rest + "taskReminder/associativeSpace", "{\"id\":" + id + ",\"spaces\":[\"TMP\"]}");
        assertEquals(204, call("DELETE", admin + "spaces/TMP", null).code);
        assertEquals(0, json("GET", rest + "taskReminder/getScheme?id=" + id, null).getJSONArray("spaces").size());
    }

    /**
     * Builds a licence that is always valid, commercial and free of errors, with only the
     * evaluation flag, the days until expiry (counted from the time each call is made) and the raw
     * string left to choose.
     */
    private static PluginLicense licence(boolean evaluation, int days, String raw) {
        return new PluginLicense() {
            public boolean isValid() {
                return true;
            }

            public Option<LicenseError> getError() {
                return Option.none();
            }

            public boolean isEvaluation() {
                return evaluation;
            }

            public LicenseType getLicenseType() {
                return LicenseType.COMMERCIAL;
            }

            public Optional<ZonedDateTime> getExpiryZonedDate() {
                return Optional.of(ZonedDateTime.now().plusDays(days));
            }

            public String getRawLicense() {
                return raw;
            }
        };
    }

    /**
     * Builds an addConfig body for one column. Due is paired with yyyy-MM-dd and any other column
     * with macroDate, so that the format matches the cells in TABLE. It uses remind rule 1, sends
     * reminders to the creator and to the users in the Owner column, and has no reminders after
     * expiry.
     */
    private static String config(long pageId, String column, String time) {
        String format = "Due".equals(column) ? "yyyy-MM-dd" : "macroDate";
        return "{\"pageId\":" + pageId + ",\"pageTargets\":\"" + column + "\",\"dateTimeFormat\":\"" + format + "\",\"targetType\":\"column\","
                + "\"remindDate\":\"2030-01-01\",\"reminderTime\":\"" + time + "\",\"ruleCheckouts\":\"1\",\"receiveCrowd\":"
                + "\"{\\\"creator\\\":1,\\\"mender\\\":0,\\\"follower\\\":0,\\\"otherUsers\\\":0,\\\"userColumns\\\":1}\","
                + "\"userColumnsSelected\":[\"Owner\"],\"enableAfterExpiration\":0}";
    }

    private static long page(String title) throws Exception {
        // Every page is made in DEV with the same TABLE markup, and only the title differs.
        return json("POST", admin + "pages", "{\"spaceKey\":\"DEV\",\"title\":\"" + title + "\",\"body\":\"" + TABLE + "\"}").getLongValue("id");
    }

    /**
     * Returns the id of the newly created rule, which tests then pass in ruleCheckouts or in
     * update and delete paths.
     */
    private static int rule(String body) throws Exception {
        return json("POST", rest + "remindRule/addRemindRule", body).getIntValue("id");
    }

    private static long timeFormatId(String format) throws Exception {
        // Searches the date formats that initGlobalConfig returns, because the delete path needs a
        // format's id and not its pattern.
        for (Object o : json("GET", rest + "global/initGlobalConfig", null).getJSONArray("timeFormat")) {
            if (format.equals(((JSONObject) o).getString("configValue"))) {
                return ((JSONObject) o).getLongValue("id");
            }
        }
        // A pattern that is not listed fails the test right away, rather than letting a delete go
        // out with a made-up id.
        throw new AssertionError("no format " + format);
    }

    private static JSONObject job(String jobId) throws Exception {
        // Lists every job the host scheduler holds and returns the first whose jobId matches, or
        // null, which tests use to assert that a job is gone.
        for (Object o : array("GET", admin + "scheduler/jobs", null)) {
            if (jobId.equals(((JSONObject) o).getString("jobId"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static String keys(JSONArray spaces) {
        // Reduces the space results to a JSON array of keys, which keeps the order of the results,
        // so the tests can compare it as one string.
        return JSON.toJSONString(spaces.stream().map(s -> ((JSONObject) s).getString("key")).collect(Collectors.toList()));
    }

    private static JSONObject json(String method, String url, String body) throws Exception {
        return JSON.parseObject(call(method, url, body).body);
    }

    private static JSONArray array(String method, String url, String body) throws Exception {
        return JSON.parseArray(call(method, url, body).body);
    }

    private static Reply call(String method, String url, String body) throws Exception {
        // Requests without a named user go out as admin, which the host accepts because each
        // password equals the user name.
        return call(method, url, body, "admin");
    }

    /** As this user, whose password is the name. */
    private static Reply call(String method, String url, String body, String user) throws Exception {
        // A new connection for each request, with Basic credentials of name:name encoded as UTF-8
        // and a JSON content type even when no body is sent.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/json");
        // Output is enabled only when there is a body, so GET and DELETE requests without one send
        // nothing.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.code = c.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Replies from 400 up are read from the error stream, because reading the input stream
        // would throw for them. The error stream can be null when the server sends no body, which
        // the check below handles.
        try (InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                byte[] buffer = new byte[8192];
                // Copies the reply in 8 KB chunks until read stops returning bytes, and the bytes
                // are decoded as UTF-8 only after the whole reply has been read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        reply.body = bytes.toString("UTF-8");
        return reply;
    }

    /**
     * Holds a reply's HTTP status and its body, which is empty when the server sent none.
     */
    private static final class Reply {
        int code;
        String body;
    }
}
