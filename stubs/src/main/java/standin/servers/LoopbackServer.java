package standin.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Core of the stand-in servers for 005 (not a stand-in itself): one HTTP server on loopback whose routes
 * ("METHOD /path", exact path) are added by API area classes ({@link Api}), with shared in-memory state objects.
 */
public class LoopbackServer {

    /** One API area: registers its routes on a server. */
    public interface Api {
        void register(LoopbackServer server);
    }

    /** Handles one call. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> states = new ConcurrentHashMap<>();
    private final Admission admit;

    /** Which calls a server answers. */
    public interface Admission {
        boolean test(Call call) throws IOException;
    }

    /**
     * @param port  0 for a free port
     * @param admit calls it refuses get 401
     */
    public LoopbackServer(int port, Admission admit, List<? extends Api> apis) throws IOException {
        this.admit = admit;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + port);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::dispatch);
        apis.forEach(api -> api.register(this));
        http.start();
    }

    /** A path ending in "/*" takes every path below it (the longest such prefix wins). */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** The shared state object of this type (created on first use with its no-argument constructor). */
    @SuppressWarnings("unchecked")
    public <T> T state(Class<T> type) {
        return (T) states.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Handler handler = routes.get(key);
            for (String prefix = key; handler == null && prefix.lastIndexOf('/') > 0; ) {
                prefix = prefix.substring(0, prefix.lastIndexOf('/'));
                handler = routes.get(prefix + "/*");
            }
            if (handler == null) {
                call.reply(404, "{\"error\":\"no such resource: " + exchange.getRequestURI().getPath() + "\"}");
            } else if (!admit.test(call)) {
                call.reply(401, "{\"error\":\"not signed\"}");
            } else {
                handler.handle(call);
            }
        } catch (Exception e) {
            call.reply(500, "{\"error\":\"" + e.toString().replace("\"", "'") + "\"}");
        } finally {
            exchange.close();
        }
    }
}
