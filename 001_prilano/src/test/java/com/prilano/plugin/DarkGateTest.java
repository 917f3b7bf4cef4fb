/*
 * Tests a plug-in running in an embedded wiki host, entirely over HTTP: white-list add, list and
 * delete, refusal of a duplicate URL, a token login servlet that sets a session cookie and
 * redirects, and the limits on a plain user. start creates user alice and white-lists TRACKER
 * once, and every test shares that host and list, so the tests compare counts against the list as
 * they read it. Each request goes through call, which sends admin basic auth, a session cookie, or
 * nothing.
 */
package com.prilano.plugin;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.host.StandinHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The plug-in in the stand-in wiki host, called over HTTP. */
public class DarkGateTest {
    /**
     * Added in start with a trailing slash; the list answers it without the slash, and the
     * duplicate test filters on that stored form.
     */
    private static final String TRACKER = "http://tracker.example:8080";
    private static StandinHost host;
    private static String rest;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the host choose a free port, so the base URL is read only after the start.
        host = StandinHost.start("wiki", 0);
        rest = host.getBaseUrl() + "/rest/darkgate/1.0";
        call("POST", host.getBaseUrl() + "/rest/standin/1.0/users", "{\"name\":\"alice\",\"password\":\"pw\"}", null);
        // Both the duplicate test and the login tests need this entry, because a login is accepted
        // only from a white-listed referer.
        call("POST", rest + "/globalConfig/addWhiteList", "{\"url\":\"" + TRACKER + "/\",\"remark\":\"tracker\"}", null);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void whiteListAddListDelete() throws Exception {
        assertEquals(200, call("POST", rest + "/globalConfig/addWhiteList", "{\"url\":\"http://a.example/\",\"remark\":\"a\"}", null).code);
        List<Map<String, Object>> list = whiteList();
        // The new entry is taken as the last one listed, so this test expects the list in
        // insertion order.
        Map<String, Object> added = list.get(list.size() - 1);
        assertEquals("http://a.example", added.get("url"));
        assertEquals("a", added.get("remark"));
        assertEquals(200, call("DELETE", rest + "/globalConfig/deleteWhiteList/" + added.get("id"), null, null).code);
        // The list read earlier already held the added entry, so one fewer means the list is back
        // to its size before the test.
        assertEquals(list.size() - 1, whiteList().size());
    }

    @Test
    public void duplicateUrlIsRefusedWithTheI18nText() throws Exception {
        Reply reply = call("POST", rest + "/globalConfig/addWhiteList", "{\"url\":\"" + TRACKER + "/\",\"remark\":\"again\"}", null);
        assertEquals(400, reply.code);
        // The 400 body is read from the error stream and must carry the exact localized text under
        // "errMsg".
        assertEquals("该地址已在白名单中", new ObjectMapper().readValue(reply.body, Map.class).get("errMsg"));
        assertEquals(1, whiteList().stream().filter(w -> TRACKER.equals(w.get("url"))).count());
    }

    @Test
    public void testTokenLogsTheSessionIn() throws Exception {
        String token = token("alice");
        // A valid token for alice, a listed referer and rdUrl should give a redirect to rdUrl with
        // a session cookie for alice.
        Reply login = call("GET", host.getBaseUrl() + "/plugins/servlet/authLogin?username=alice&token=" + token
                + "&referer=" + URLEncoder.encode(TRACKER + "/", "UTF-8") + "&rdUrl="
                + URLEncoder.encode(host.getBaseUrl() + "/display/DS", "UTF-8"), null, null);
        assertEquals(302, login.code);
        assertEquals(host.getBaseUrl() + "/display/DS", login.location);
        assertEquals("alice", currentUser(login.cookie));
    }

    @Test
    public void badLoginsStayAnonymousAndGoToTheBaseUrl() throws Exception {
        String token = token("alice");
        // Each query breaks one condition: a token with a character prepended, a user the host
        // lacks, a referer not on the list, and no token at all.
        String[] queries = {
                "username=alice&token=x" + token + "&referer=" + TRACKER,            // wrong token
                "username=nobody&token=" + token("nobody") + "&referer=" + TRACKER, // unknown user
                "username=alice&token=" + token + "&referer=http://other.example",  // referer not listed
                "username=alice&referer=" + TRACKER,                                // no token
        };
        for (String query : queries) {
            Reply login = call("GET", host.getBaseUrl() + "/plugins/servlet/authLogin?" + query, null, null);
            assertEquals(query, host.getBaseUrl(), login.location);
            // currentUser turns a missing cookie into "", so a failed login is checked as
            // anonymous and never as admin.
            assertEquals(query, null, currentUser(login.cookie));
        }
    }

    @Test
    public void aPlainUserGetsOnlyTheirOwnTokenAndCannotChangeTheWhiteList() throws Exception {
        // The servlet URL keeps call from adding basic auth, so this login is anonymous apart from
        // alice's token.
        String cookie = call("GET", host.getBaseUrl() + "/plugins/servlet/authLogin?username=alice&token=" + token("alice")
                + "&referer=" + TRACKER, null, null).cookie;
        String query = "&jiraUrl=" + TRACKER + "&confluenceUrl=" + host.getBaseUrl();
        // With alice's session, asking for admin's token is refused with 403, while asking for her
        // own succeeds.
        assertEquals(403, call("GET", rest + "/test/getTestToken?username=admin" + query, null, cookie).code);
        assertEquals(200, call("GET", rest + "/test/getTestToken?username=alice" + query, null, cookie).code);
        int listed = whiteList().size();
        // whiteList() still reads as admin, so the count taken before the two refused changes must
        // still hold after them.
        assertEquals(403, call("POST", rest + "/globalConfig/addWhiteList", "{\"url\":\"http://b.example\"}", cookie).code);
        assertEquals(403, call("DELETE", rest + "/globalConfig/deleteWhiteList/" + whiteList().get(0).get("id"), null, cookie).code);
        assertEquals(listed, whiteList().size());
    }

    private static String token(String user) throws IOException {
        return call("GET", rest + "/test/getTestToken?username=" + user + "&jiraUrl=" + TRACKER
                + "&confluenceUrl=" + host.getBaseUrl(), null, null).body;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> whiteList() throws IOException {
        return new ObjectMapper().readValue(call("GET", rest + "/globalConfig/whiteList", null, null).body, List.class);
    }

    /** The user name the host sees for this session cookie, or null. */
    private static String currentUser(String cookie) throws IOException {
        // "" sends an empty Cookie header, which avoids the admin basic auth that a null cookie
        // would trigger.
        Reply reply = call("GET", host.getBaseUrl() + "/rest/standin/1.0/users/current", null, cookie == null ? "" : cookie);
        return reply.code == 200 ? (String) new ObjectMapper().readValue(reply.body, Map.class).get("name") : null;
    }

    private static final class Reply {
        int code;
        String body;
        String location;
        String cookie;
    }

    /** Calls as admin (basic auth) when cookie is null, else with that session cookie ("" = anonymous). */
    private static Reply call(String method, String url, String json, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a 302 and its Location header stay visible to the login
        // tests.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        } else if (!url.contains("/plugins/servlet/")) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.code = c.getResponseCode();
        reply.location = c.getHeaderField("Location");
        String setCookie = c.getHeaderField("Set-Cookie");
        // Keeps only the name=value pair of the first Set-Cookie header and drops attributes such
        // as the path.
        reply.cookie = setCookie == null ? null : setCookie.split(";")[0];
        // Bodies of 4xx and 5xx answers come from the error stream, which may be null, hence the
        // check below.
        InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        reply.body = bytes.toString("UTF-8");
        return reply;
    }
}
