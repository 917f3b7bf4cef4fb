/* Stand-in for an outside server (not Slack): a small working replacement of the Slack Web API methods the
 * reminder plug-in calls, on loopback. Users come from an in-memory list of e-mails; posted messages and
 * uploaded files are recorded (log line + in-memory lists, also readable at GET /standin/log). */
package standin.slack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Methods (POST form or GET query, {@code Authorization: Bearer xox...}) under {@code /api/}:
 * {@code users.lookupByEmail}, {@code conversations.open}, {@code chat.postMessage},
 * {@code files.getUploadURLExternal}, the upload URL it hands out, {@code files.completeUploadExternal}.
 * A token that does not start with {@code xox} gets {@code invalid_auth}.
 * <p>
 * Start: {@code java -cp ... standin.slack.SlackStandin [port]}, or {@link #start(int)} (port 0 = free port).
 * The users are the e-mails of system property {@code standin.slack.users} (comma separated, default
 * {@code admin@localhost}) plus those added by {@link #addUser(String)} or {@code POST /standin/users?email=}.
 */
public class SlackStandin {
    private static final Logger LOG = LoggerFactory.getLogger(SlackStandin.class);

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** e-mail (lower case) -> user id. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** direct-message channel id -> user id. */
    private final Map<String, String> channels = new ConcurrentHashMap<>();
    /** file id -> uploaded bytes. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileNames = new ConcurrentHashMap<>();
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    private SlackStandin(HttpServer server) {
        this.server = server;
        for (String email : System.getProperty("standin.slack.users", "admin@localhost").split(",")) {
            if (!email.trim().isEmpty()) {
                addUser(email.trim());
            }
        }
        server.createContext("/api/", this::api);
        server.createContext("/upload/", this::upload);
        server.createContext("/standin/", this::admin);
    }

    public static SlackStandin start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SlackStandin slack = new SlackStandin(server);
        server.start();
        LOG.info("Slack stand-in listening at {}", slack.getApiUrl());
        return slack;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.slack.port", 19071));
    }

    public void stop() {
        server.stop(0);
    }

    /** The Web API base URL, e.g. {@code http://127.0.0.1:19071/api}. */
    public String getApiUrl() {
        return baseUrl() + "/api";
    }

    public String addUser(String email) {
        return users.computeIfAbsent(email.toLowerCase(), e -> "U" + ids.incrementAndGet());
    }

    /** Each posted message: channel, user, text, blocks. */
    public List<JSONObject> getMessages() {
        return new ArrayList<>(messages);
    }

    /** Each completed upload: file_id, filename, size, channels, initial_comment. */
    public List<JSONObject> getUploads() {
        return new ArrayList<>(uploads);
    }

    private String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> p = params(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : p.get("token");
        JSONObject out;
        if (token == null || token.isEmpty()) {
            out = error("not_authed");
        } else if (!token.startsWith("xox")) {
            out = error("invalid_auth");
        } else {
            // Any token beginning with xox reaches the method here; the Slack Web API instead
            // checks the token against those it issued and answers invalid_auth for others.
            out = call(method, p);
        }
        LOG.info("Slack stand-in: {} -> {}", method, out.optBoolean("ok") ? "ok" : out.optString("error"));
        reply(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    private JSONObject call(String method, Map<String, String> p) {
        switch (method) {
            case "users.lookupByEmail": {
                String email = p.get("email");
                String id = email == null ? null : users.get(email.toLowerCase());
                if (id == null) {
                    return error("users_not_found");
                }
                // The user object carries only id, a name taken from the part of the e-mail before
                // the @, and profile.email, while Slack returns many more fields such as team_id
                // and real_name.
                return ok().put("user", new JSONObject().put("id", id).put("name", email.split("@")[0])
                        .put("profile", new JSONObject().put("email", email)));
            }
            case "conversations.open": {
                // The whole users value is treated as one user id, while Slack's
                // conversations.open takes a comma-separated list and opens a group conversation
                // for several users.
                String user = p.get("users");
                if (user == null || !users.containsValue(user)) {
                    return error("user_not_found");
                }
                String channel = "D" + user.substring(1);
                channels.put(channel, user);
                return ok().put("channel", new JSONObject().put("id", channel));
            }
            case "chat.postMessage": {
                String channel = p.get("channel");
                // Only channels opened here or plain user ids resolve; Slack also accepts ids of
                // public and private channels the caller belongs to.
                String user = channel == null ? null : channels.containsKey(channel) ? channels.get(channel)
                        : users.containsValue(channel) ? channel : null;
                if (user == null) {
                    return error("channel_not_found");
                }
                if (empty(p.get("text")) && empty(p.get("blocks"))) {
                    return error("no_text");
                }
                JSONObject msg = new JSONObject().put("channel", channel).put("user", user)
                        .put("text", p.getOrDefault("text", ""));
                if (!empty(p.get("blocks"))) {
                    try {
                        msg.put("blocks", new JSONArray(p.get("blocks")));
                    } catch (RuntimeException e) {
                        return error("invalid_blocks");
                    }
                }
                messages.add(msg);
                LOG.info("Slack stand-in: message to {} ({}): {}", user, channel, msg);
                // ts is sent as a JSON number of seconds; Slack sends it as a string with
                // microsecond digits that identifies the message.
                return ok().put("channel", channel).put("ts", System.currentTimeMillis() / 1000.0)
                        .put("message", new JSONObject().put("text", msg.getString("text")));
            }
            case "files.getUploadURLExternal": {
                if (empty(p.get("filename")) || empty(p.get("length"))) {
                    return error("invalid_arguments");
                }
                String id = "F" + ids.incrementAndGet();
                fileNames.put(id, p.get("filename"));
                return ok().put("upload_url", baseUrl() + "/upload/" + id).put("file_id", id);
            }
            case "files.completeUploadExternal": {
                JSONArray list;
                try {
                    list = new JSONArray(p.getOrDefault("files", ""));
                } catch (RuntimeException e) {
                    return error("invalid_arguments");
                }
                String targets = p.getOrDefault("channels", p.get("channel_id"));
                if (targets != null) {
                    for (String channel : targets.split(",")) {
                        // Only channels opened by conversations.open pass this check, so a shared
                        // channel id accepted by Slack gives channel_not_found here.
                        if (!channels.containsKey(channel)) {
                            return error("channel_not_found");
                        }
                    }
                }
                JSONArray done = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    String id = list.getJSONObject(i).optString("id");
                    byte[] bytes = files.get(id);
                    if (bytes == null) {
                        return error("file_not_found");
                    }
                    JSONObject upload = new JSONObject().put("file_id", id).put("filename", fileNames.get(id))
                            .put("title", list.getJSONObject(i).optString("title")).put("size", bytes.length)
                            .put("channels", targets == null ? "" : targets)
                            .put("initial_comment", p.getOrDefault("initial_comment", ""));
                    uploads.add(upload);
                    LOG.info("Slack stand-in: file shared: {}", upload);
                    done.put(new JSONObject().put("id", id).put("title", upload.getString("title")));
                }
                return ok().put("files", done);
            }
            default:
                return error("unknown_method");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/upload/".length());
        if (!fileNames.containsKey(id)) {
            reply(ex, 404, "text/plain", "unknown upload");
            return;
        }
        // The raw request body is stored as the file whatever the method or Content-Type, so a
        // multipart form, which Slack's upload URL also accepts, would be kept with its boundaries
        // and headers.
        byte[] bytes = read(ex.getRequestBody());
        files.put(id, bytes);
        reply(ex, 200, "text/plain", "OK - " + bytes.length);
    }

    private void admin(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/standin/users") && "POST".equals(ex.getRequestMethod())) {
            String email = params(ex).get("email");
            if (empty(email)) {
                reply(ex, 400, "text/plain", "email required");
                return;
            }
            reply(ex, 200, "application/json", new JSONObject().put("id", addUser(email)).toString());
        } else if (path.equals("/standin/log")) {
            reply(ex, 200, "application/json", new JSONObject().put("users", users)
                    .put("messages", messages).put("uploads", uploads).toString());
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), map);
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json") && !body.trim().isEmpty()) {
                JSONObject json = new JSONObject(body);
                for (String key : json.keySet()) {
                    map.put(key, String.valueOf(json.get(key)));
                }
            } else {
                parse(body, map);
            }
        }
        return map;
    }

    private static void parse(String query, Map<String, String> map) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject ok() {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject error(String error) {
        return new JSONObject().put("ok", false).put("error", error);
    }
}
