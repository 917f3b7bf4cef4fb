/*
 * Tests call start from @BeforeClass, then reach the application over HTTP with call, get or post,
 * and poll with await for conditions that only hold some time after start. start rewrites the two
 * localhost base URLs in the copied settings to the servers' own URLs. It sets the
 * weChatToolKits.settings system property to the copy before Tomcat starts. The static fields hold
 * the running servers and stay null until start has run.
 */
package com.prilano.plugin.enterPriseWeChatToolKits;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.catalina.startup.Tomcat;

import standin.servers.LoopbackServer;
import standin.servers.StandinServers;

/**
 * The application in embedded Tomcat against the stand-in servers, all on free loopback ports, started once per JVM
 * with a copy of the settings file pointed at the stand-ins.
 */
public final class StandinApp {

    public static LoopbackServer tracker;
    public static LoopbackServer chat;
    public static Tomcat tomcat;
    public static File settings;
    public static String base;

    public static synchronized void start() throws Exception {
        // A non-null tomcat marks a completed start. Because the method is synchronized, a second
        // caller waits and then returns here instead of starting a second set of servers.
        if (tomcat != null) {
            return;
        }
        tracker = StandinServers.tracker(0);
        chat = StandinServers.chat(0);
        File dir = Files.createTempDirectory("weChatToolKits").toFile();
        settings = new File(dir, "weChatToolKits.properties");
        // ISO_8859_1 maps each byte to one char and back, so the read, replace and write cycle
        // leaves every other byte of the file unchanged.
        String text = new String(Files.readAllBytes(new File("src/main/resources/weChatToolKits.properties").toPath()), StandardCharsets.ISO_8859_1);
        Files.write(settings.toPath(), text.replace("http://localhost:19061", tracker.baseUrl())
                .replace("http://localhost:19062", chat.baseUrl()).getBytes(StandardCharsets.ISO_8859_1));
        // This is set before Tomcat starts, so the path of the copy is already in place when the
        // application begins.
        System.setProperty("weChatToolKits.settings", settings.getPath());
        tomcat = TomcatStart.start(0, new File("target/weChatToolKits"));
        // Relative paths passed to call are appended to this base, which includes the
        // /weChatToolKits context path.
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/weChatToolKits";
    }

    /** Status, Location header and body of a call. */
    public static final class Reply {
        public int status;
        public String location;
        public String body;
    }

    public static Reply call(String method, String url, String contentType, String body) throws IOException {
        // A URL that already starts with "http" is used as is, so absolute links such as an
        // authorize URL taken from a response can be fetched.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
        // Redirects are not followed, so callers see the 3xx status and its Location header
        // instead of the target page.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // With a null body nothing is written, and the Content-Type header is sent only when there
        // is a body.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        reply.location = connection.getHeaderField("Location");
        // For a status of 400 or more the error stream is read, because getInputStream throws
        // IOException for those codes. getErrorStream can return null, and then the loop is
        // skipped and body becomes "".
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            reply.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        return reply;
    }

    /**
     * Only the body is returned, so error replies still arrive as text and the tests read their
     * JSON status field.
     */
    public static String get(String path) throws IOException {
        return call("GET", path, null, null).body;
    }

    public static String post(String path, String contentType, String body) throws IOException {
        return call("POST", path, contentType, body).body;
    }

    /** Waits up to 20 s for the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked every 100 ms until 20000 ms have passed, which is about 200
        // checks. When the deadline passes the method returns false instead of throwing.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
