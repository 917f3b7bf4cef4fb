/*
 * Wraps one exchange of the loopback HTTP server: the constructor decodes the query into a map,
 * where a repeated name keeps its last value, the body is read once and kept, and the reply
 * methods set the content type, send the headers and close the response stream.
 */
package standin.servers;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to a stand-in server (part of the stand-in servers' core): query, body, reply.
 */
public class Call {

    private final HttpExchange exchange;
    private final Map<String, String> query = new LinkedHashMap<>();
    private byte[] raw;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public String param(String name) {
        return query.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The path's segment n (from 0), e.g. 12 of /rest/api/2/issue/12/watchers for n = 4. */
    public String segment(int n) {
        return path().substring(1).split("/")[n];
    }

    /** The raw body (read once). */
    public byte[] bytes() throws IOException {
        if (raw == null) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                raw = out.toByteArray();
            }
        }
        return raw;
    }

    public String body() throws IOException {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    /** Replies with the object as JSON. */
    public void json(Object value) throws IOException {
        reply(200, value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public void reply(int status, String json) throws IOException {
        reply(status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public void reply(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }
}
