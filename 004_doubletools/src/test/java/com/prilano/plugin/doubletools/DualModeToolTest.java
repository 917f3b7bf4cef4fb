/*
 * Drives the plug-in end to end over HTTP, with a callback server standing in for the outside
 * system. Class setup starts a callback server that writes to a new log file and a tracker host.
 * It points the callback URL in app.json at the server's real port, then seeds statuses, a
 * workflow action, priorities, a project and custom fields through the host's admin REST API. Each
 * test posts requirement, defect or update bodies to the tool endpoints, checks the literal JSON
 * reply, and then reads the host's issue list, its job list or the callback log. All tests share
 * one host and one callback server, so they find issues by a unique summary and callback lines by
 * a unique request id instead of relying on test order.
 */
package com.prilano.plugin.doubletools;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.callback.CallbackServer;
import standin.host.StandinHost;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plug-in in the stand-in tracker host, called over HTTP, with the call-back stand-in as the outside system. */
public class DualModeToolTest {
    /**
     * Reads the host's job and issue lists as untyped lists of maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static StandinHost host;
    private static CallbackServer callbacks;
    /**
     * The tool and admin base URLs stay null until start has run; every helper below builds its
     * request URLs from them.
     */
    private static String tool;
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take any free port. The nanoTime suffix gives each run its own
        // log file, so callbackLines never sees lines from an earlier run.
        callbacks = CallbackServer.start(0, new File("target/callbacks-" + System.nanoTime()));
        host = StandinHost.start("tracker", 0);
        // The bundled app.json names a fixed callback port. Swapping in the port that was just
        // bound makes the plug-in call this server, and the result is written into the host's home
        // directory.
        String app = IOUtils.toString(DualModeToolTest.class.getResourceAsStream("/app.json"), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:2991/callback", "http://127.0.0.1:" + callbacks.getPort() + "/callback");
        Files.write(new File(host.getSettings().getHome(), "app.json").toPath(), app.getBytes(StandardCharsets.UTF_8));
        tool = host.getBaseUrl() + "/rest/doubletools/1.0/tool";
        admin = host.getBaseUrl() + "/rest/standin/1.0/";
        call("POST", admin + "tracker/statuses", "{\"name\":\"待发布\"}");
        call("POST", admin + "tracker/statuses", "{\"name\":\"已发布\"}");
        // The action names both statuses as its from and to, so the statuses are created before
        // it.
        call("POST", admin + "tracker/workflow/actions", "{\"from\":\"待发布\",\"name\":\"发布\",\"to\":\"已发布\"}");
        // The tests below expect the defect priority "critical" to land as Highest and the
        // requirement needLevel "2" to land as High.
        for (String p : new String[]{"Highest", "High", "Medium", "Low"}) {
            call("POST", admin + "tracker/priorities", "{\"name\":\"" + p + "\"}");
        }
        call("POST", admin + "tracker/projects", "{\"key\":\"CRM01\",\"name\":\"客户管理\",\"lead\":\"admin\",\"issueTypes\":[\"需求\",\"生产缺陷\"]}");
        call("POST", admin + "tracker/customfields", "{\"name\":\"应用名称\",\"type\":\"text\"}");
        call("POST", admin + "tracker/customfields", "{\"name\":\"需求类型\",\"type\":\"select\",\"options\":[\"功能需求\",\"数据需求\"]}");
        call("POST", admin + "tracker/customfields", "{\"name\":\"期望解决时间\",\"type\":\"datetime\"}");
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
        callbacks.close();
    }

    @Test
    public void requirementCreatesAnIssue() throws Exception {
        // IssueNo is null in every success reply checked here. Requirement replies use
        // "0000"/"SUCCESS", while defect and update replies use "200" with a message.
        assertEquals("{\"IssueNo\":null,\"error_code\":\"0000\",\"errorMsg\":\"SUCCESS\"}", requirement("R-NEW", "CRM-01", "导出报表"));
        Map<String, Object> issue = issue("导出报表");
        assertEquals("需求", issue.get("issueType"));
        assertEquals("待发布", issue.get("status"));
        assertEquals("High", issue.get("priority"));
        assertEquals("admin", issue.get("assignee"));
        assertEquals("IT_Service", issue.get("reporter"));
        Map<?, ?> custom = (Map<?, ?>) issue.get("customFields");
        assertEquals("客户管理", custom.get("应用名称"));
        assertEquals("功能需求", custom.get("需求类型"));
        assertEquals("2027-01-15 12:00:00.0", custom.get("期望解决时间"));
        // The remote link URL is the fileJson filepath built by requirement, here
        // /files/R-NEW.pdf, behind a fixed prefix.
        assertEquals("http://localhost/itportal/files/R-NEW.pdf", ((Map<?, ?>) ((List<?>) issue.get("remoteLinks")).get(0)).get("url"));
    }

    @Test
    public void defectCreatesAnIssue() throws Exception {
        assertEquals("{\"IssueNo\":null,\"error_code\":\"200\",\"errorMsg\":\"创建成功\"}", defect("INC-NEW", "登录页报错"));
        Map<String, Object> issue = issue("登录页报错");
        assertEquals("生产缺陷", issue.get("issueType"));
        assertEquals("Highest", issue.get("priority"));
        assertEquals("admin", issue.get("reporter"));
    }

    @Test
    public void updateReleasesTheIssue() throws Exception {
        requirement("R-RELEASE", "CRM-01", "发布测试");
        // Update moves the issue from 待发布 to 已发布 through the 发布 action seeded in start.
        assertEquals("{\"IssueNo\":null,\"error_code\":\"200\",\"errorMsg\":\"状态转换成功\"}", update("R-RELEASE"));
        assertEquals("已发布", issue("发布测试").get("status"));
    }

    @Test
    public void statusChangeIsCalledBack() throws Exception {
        // fail(n) makes the server fail its next n calls, as the later tests show. A value of 0
        // here means this callback is received even if an earlier test left a count behind.
        callbacks.fail(0);
        defect("INC-CALLBACK", "回调测试");
        update("INC-CALLBACK");
        String line = callbackLines("\"INC-CALLBACK\"").get(0);
        // The callback body echoes the defect fields and adds the issue id under JiraUniqueNo.
        assertTrue(line, line.contains("RECEIVED /callback {\"RequestId\":\"INC-CALLBACK\",\"JiraUniqueNo\":\"" + issue("回调测试").get("id")
                + "\",\"AppNumber\":\"CRM01\",\"Description\":\"回调测试\",\"Assignee\":\"admin\",\"BmcUser\":\"admin\",\"Priority\":\"critical\"}"));
    }

    @Test
    public void failedCallBackIsRetriedByTheJob() throws Exception {
        // With one failure the first callback is dropped, and a retry is expected instead.
        callbacks.fail(1);
        defect("INC-RETRY", "重试测试");
        update("INC-RETRY");
        String job = "Job for id tpjk =" + issue("重试测试").get("id");
        // After the job keyed "AdAloneJob for id=" runs, a per-issue job keyed with the issue id
        // must be listed. Running that job then gives exactly two log lines, the dropped call and
        // the received retry, and the job is gone.
        runNow("AdAloneJob for id=");
        assertTrue(jobs().contains(job));
        runNow(job);
        List<String> lines = callbackLines("\"INC-RETRY\"");
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains(" DROPPED "));
        assertTrue(lines.get(1).contains(" RECEIVED "));
        assertFalse(jobs().contains(job));
    }

    @Test
    public void aCallBackAnsweredWithAnErrorStatusIsRetriedByTheJob() throws Exception {
        // This time the first call is answered with status 500 instead of being dropped, and the
        // same per-issue retry job is expected.
        callbacks.fail(1, 500);
        defect("INC-500", "错误应答");
        update("INC-500");
        runNow("AdAloneJob for id=");
        assertTrue(jobs().contains("Job for id tpjk =" + issue("错误应答").get("id")));
    }

    @Test
    public void retriesStopAfterThreeFailures() throws Exception {
        callbacks.fail(100);
        defect("INC-3X", "三次重试");
        update("INC-3X");
        String job = "Job for id tpjk =" + issue("三次重试").get("id");
        runNow("AdAloneJob for id=");
        // Trace: the original call plus three job runs gives four dropped lines. After the third
        // failure, the second AdAloneJob run must leave no retry job behind.
        for (int i = 0; i < 3; i++) {
            runNow(job);
        }
        runNow("AdAloneJob for id=");
        // Resets the failure count so that later tests get their callbacks.
        callbacks.fail(0);
        assertFalse(jobs().contains(job));
        assertEquals(4, callbackLines("\"INC-3X\"").stream().filter(l -> l.contains(" DROPPED ")).count());
    }

    @Test
    public void unknownProjectIsRefusedAndResentRequirementUpdatesItsIssue() throws Exception {
        // An unknown application code gets error_code "其它", and no issue with that summary is
        // created.
        assertEquals("{\"IssueNo\":null,\"error_code\":\"其它\",\"errorMsg\":\"FAILED\"}", requirement("R-NP", "NOPE-1", "无项目"));
        assertFalse(issues().stream().anyMatch(i -> "无项目".equals(i.get("summary"))));

        // Resending the same busNo must update the existing issue: the count stays the same and
        // the summary is replaced.
        requirement("R-TWICE", "CRM-01", "第一次");
        int count = issues().size();
        requirement("R-TWICE", "CRM-01", "第二次");
        assertEquals(count, issues().size());
        // issue throws AssertionError when nothing matches, so this call is itself the check that
        // the new summary exists.
        issue("第二次");
        assertFalse(issues().stream().anyMatch(i -> "第一次".equals(i.get("summary"))));
    }

    @Test
    public void updateRefusesUnknownNumbersAndIssuesNotWaitingForRelease() throws Exception {
        assertEquals("{\"IssueNo\":null,\"error_code\":\"500\",\"errorMsg\":\";   传入数据异常,请核实\"}", update("NO-SUCH"));
        defect("INC-TWICE", "两次更新");
        update("INC-TWICE");
        // The second update finds the issue already past 待发布 and is refused with 500.
        String again = update("INC-TWICE");
        assertTrue(again, again.contains("\"error_code\":\"500\"") && again.contains("当前ISSUE状态不是'待发布'"));
    }

    /**
     * The JSON is concatenated without escaping, so arguments must not contain quotes or
     * backslashes. fileJson is a JSON string holding another JSON document, hence the doubled
     * escapes, and its filepath is built from busNo. Only the reply body is returned.
     */
    private static String requirement(String busNo, String applicationCode, String description) throws Exception {
        return call("POST", tool + "/create/requirement", "{\"busNo\":\"" + busNo + "\",\"applicationCode\":\"" + applicationCode
                + "\",\"description\":\"" + description + "\",\"notes\":\"n\",\"applicationName\":\"客户管理\",\"needLevel\":\"2\","
                + "\"needType\":\"A\",\"targetDate\":\"20270115120000\",\"fileJson\":\"{\\\"files\\\":[{\\\"filename\\\":\\\"spec\\\","
                + "\\\"filepath\\\":\\\"/files/" + busNo + ".pdf\\\"}]}\"}").body;
    }

    /**
     * Every defect uses admin as the user and assignee, critical priority and project CRM01.
     */
    private static String defect(String requestId, String description) throws Exception {
        return call("POST", tool + "/create/defect", "{\"RequestId\":\"" + requestId + "\",\"Description\":\"" + description
                + "\",\"BmcUser\":\"admin\",\"Assignee\":\"admin\",\"Priority\":\"critical\",\"AppNumber\":\"CRM01\"}").body;
    }

    /**
     * The issue is named by the number sent as busNo or RequestId when it was created.
     */
    private static String update(String systemUniqueNo) throws Exception {
        return call("PUT", tool + "/update", "{\"SystemUniqueNo\":\"" + systemUniqueNo + "\"}").body;
    }

    private static void runNow(String job) throws Exception {
        // URLEncoder writes spaces as +, so they are rewritten as %20 to keep the spaces in the
        // job key. Asserting 200 makes a run of an unlisted key fail the test.
        assertEquals(200, call("POST", admin + "compat/jobs/run?key=" + URLEncoder.encode(job, "UTF-8").replace("+", "%20"), null).code);
    }

    @SuppressWarnings("unchecked")
    private static List<String> jobs() throws Exception {
        // Only the key of each listed job is kept.
        List<Map<String, Object>> jobs = JSON.readValue(call("GET", admin + "compat/jobs", null).body, List.class);
        return jobs.stream().map(j -> (String) j.get("key")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> issues() throws Exception {
        return JSON.readValue(call("GET", admin + "tracker/issues", null).body, List.class);
    }

    private static Map<String, Object> issue(String summary) throws Exception {
        // Returns the first issue whose summary is exactly equal, or throws AssertionError, so
        // summaries must be unique across all tests.
        return issues().stream().filter(i -> summary.equals(i.get("summary"))).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<String> callbackLines(String text) throws Exception {
        // Re-reads the whole log on each call. Callers pass the id with its quotes, so "INC-3X"
        // cannot match a longer id that starts the same way.
        return Files.readAllLines(callbacks.getFile().toPath()).stream().filter(l -> l.contains(text)).collect(Collectors.toList());
    }

    private static Reply call(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Every request is authenticated as admin:admin with Basic authentication.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // A null body opens no output stream and sets no Content-Type, as for the GETs and
        // runNow's POST.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.code = c.getResponseCode();
        // For status 400 and above getInputStream throws, so the error stream is read instead. A
        // null stream, meaning no body, gives "".
        try (InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            reply.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        return reply;
    }

    /**
     * Holds the status code and the body text, which is "" when there is none.
     */
    private static class Reply {
        int code;
        String body;
    }
}
