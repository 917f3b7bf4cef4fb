/* Stand-in for the outside system that receives the tracker plug-in's status call-backs (not the real system). */
package standin.callback;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Accepts call-backs ({@code POST} to any path) and records each one as a log line and a line of
 * {@code <dir>/callbacks.log}. {@code POST /fail?times=N} makes it drop the next N call-backs without an answer,
 * as an unreachable system would, or answer them with an error when {@code &status=S} is given;
 * {@code GET /callbacks} shows the file.
 * Start: {@code java standin.callback.CallbackServer <port> <dir>}.
 */
public class CallbackServer extends AbstractHandler {
    private static final Logger log = LoggerFactory.getLogger(CallbackServer.class);

    private final File file;
    private final AtomicInteger failures = new AtomicInteger();
    private volatile int failStatus;
    private Server server;

    public CallbackServer(File dir) {
        dir.mkdirs();
        this.file = new File(dir, "callbacks.log");
    }

    /** Starts on the port (0 for a free one). */
    public static CallbackServer start(int port, File dir) throws Exception {
        CallbackServer handler = new CallbackServer(dir);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();
        handler.server = server;
        log.info("call-back stand-in listening on http://127.0.0.1:{}/callback, recording to {}", handler.getPort(), handler.file);
        return handler;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "callbacks")).server.join();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public File getFile() {
        return file;
    }

    public void fail(int times) {
        fail(times, 0);
    }

    /** The next call-backs get the status as answer, or none at all when it is 0. */
    public void fail(int times, int status) {
        failStatus = status;
        failures.set(times);
    }

    public void close() throws Exception {
        server.stop();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        baseRequest.setHandled(true);
        response.setContentType("text/plain; charset=utf-8");
        if ("GET".equals(request.getMethod()) && "/callbacks".equals(target)) {
            response.getOutputStream().write(file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        if (!"POST".equals(request.getMethod())) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        if ("/fail".equals(target)) {
            String times = request.getParameter("times");
            String status = request.getParameter("status");
            fail(times == null ? 1 : Integer.parseInt(times), status == null ? 0 : Integer.parseInt(status));
            response.getWriter().println("the next " + failures.get() + " call-backs will be dropped");
            return;
        }
        String body = request.getReader().lines().collect(Collectors.joining("\n"));
        boolean drop = failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
        String line = LocalDateTime.now() + " " + (drop ? "DROPPED" : "RECEIVED") + " " + target + " " + body;
        log.info("call-back {}", line);
        synchronized (this) {
            Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        if (drop) {
            if (failStatus > 0) {
                response.sendError(failStatus);
            } else {
                baseRequest.getHttpChannel().getEndPoint().close();
            }
            return;
        }
        response.getWriter().println("OK");
    }
}
