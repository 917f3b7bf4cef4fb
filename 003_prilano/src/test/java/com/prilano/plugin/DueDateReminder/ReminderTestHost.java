/*
 * Shared test harness for ReminderJobsTest that starts a Slack server and the wiki host with the
 * plug-in once per JVM. It points the plug-in at the Slack server through a system property. It
 * also switches the plug-in licence on or off, creates users on first use, fetches plug-in beans
 * and makes HTTP calls. Every helper reads the static host and slack fields, so start() must run
 * before any of them.
 */
package com.prilano.plugin.DueDateReminder;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import standin.common.StandinUser;
import standin.common.UserStore;
import standin.confluence.upm.StandinPluginLicenseManager;
import standin.host.StandinHost;
import standin.slack.SlackStandin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Optional;

/** The stand-in wiki host with the plug-in, and a Slack stand-in, started once per test JVM. */
final class ReminderTestHost {
    static StandinHost host;
    static SlackStandin slack;

    private ReminderTestHost() {
    }

    /**
     * synchronized together with the null check means only the first caller starts the servers;
     * later callers get the same host.
     */
    static synchronized StandinHost start() throws Exception {
        if (host == null) {
            slack = SlackStandin.start(0);
            // Set before the host starts, so the plug-in loaded with the host can read the Slack
            // API URL.
            System.setProperty("slack.api.url", slack.getApiUrl());
            host = StandinHost.start("wiki", 0);
        }
        return host;
    }

    /** A valid marketplace licence on the stand-in licence manager (the test's own call), or none. */
    static void licensed(boolean licensed) {
        // true installs a valid, non-evaluation commercial licence that expires a year from now;
        // false passes null, which leaves the plug-in without a licence.
        StandinPluginLicenseManager.setLicense(licensed ? new PluginLicense() {
            public boolean isValid() {
                return true;
            }

            public Option<LicenseError> getError() {
                return Option.none();
            }

            public boolean isEvaluation() {
                return false;
            }

            public LicenseType getLicenseType() {
                return LicenseType.COMMERCIAL;
            }

            public Optional<ZonedDateTime> getExpiryZonedDate() {
                return Optional.of(ZonedDateTime.now().plusYears(1));
            }

            public String getRawLicense() {
                return "test licence";
            }
        } : null);
    }

    /** A wiki user with e-mail {@code <name>@example.com}, also known to the Slack stand-in. */
    static StandinUser user(String name) {
        UserStore users = host.getHostContext().getBean(UserStore.class);
        StandinUser user = users.get(name);
        if (user == null) {
            user = users.add(name, name.substring(0, 1).toUpperCase() + name.substring(1), name + "@example.com", name);
            users.addToGroup(user, "confluence-users");
            slack.addUser(user.getEmail());
        }
        return user;
    }

    static <T> T bean(Class<T> type) {
        // Reads from the plug-in context, unlike the mail outbox, which comes from the host
        // context.
        return host.getPluginContext().getBean(type);
    }

    /** HTTP call as admin; the answer body (error bodies too). */
    static String admin(String method, String path, Object body) throws Exception {
        return call(method, path, body, "admin");
    }

    static String call(String method, String path, Object body, String user) throws Exception {
        return request(method, path, body, user)[1];
    }

    /** {status, body}; user null = anonymous. */
    static String[] request(String method, String path, Object body, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write((body instanceof String ? (String) body : JSON.toJSONString(body)).getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
        }
        // The status is returned as text, so callers compare it with strings such as "404".
        return new String[]{String.valueOf(status), bytes.toString("UTF-8")};
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }
}
