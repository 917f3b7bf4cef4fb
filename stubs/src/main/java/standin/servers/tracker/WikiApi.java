package standin.servers.tracker;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.servers.Call;
import standin.servers.LoopbackServer;

/**
 * Stand-in for the wiki under /wiki on the tracker stand-in: its OAuth 1.0a token endpoints (request token,
 * authorize page that the administrator confirms and that shows the verifier, access token), the sign-in link REST
 * of the wiki's companion plug-in (/rest/darkgate/1.0/teleport/{user}) and the remote page view.
 */
public class WikiApi implements LoopbackServer.Api {

    private static final String OAUTH = "/wiki/plugins/servlet/oauth/";

    /** request token -> verifier once authorized ("" before) */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    @Override
    public void register(LoopbackServer server) {
        // Issues a request token without checking the consumer key or oauth_signature, which an
        // OAuth 1.0a provider verifies; the returned secret is never stored.
        server.route("POST", OAUTH + "request-token", call -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            requestTokens.put(token, "");
            form(call, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "") + "&oauth_callback_confirmed=true");
        });
        // Hands out the verifier on this GET with no sign-in or approval, whereas an OAuth 1.0a
        // provider first authenticates the user and asks them to approve.
        server.route("GET", OAUTH + "authorize", call -> {
            String token = call.param("oauth_token");
            if (token == null || !requestTokens.containsKey(token)) {
                call.reply(400, "text/html;charset=UTF-8", "<html><body>Unknown request token</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String verifier = UUID.randomUUID().toString().substring(0, 6);
            requestTokens.put(token, verifier);
            call.reply(200, "text/html;charset=UTF-8", ("<html><body>Access approved. Your verification code is <b id=\"verifier\">" + verifier
                    + "</b></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        // Only the verifier is matched here; no signature or token secret is checked.
        server.route("POST", OAUTH + "access-token", call -> {
            String token = oauth(call, "oauth_token");
            String verifier = oauth(call, "oauth_verifier");
            String expected = requestTokens.get(token);
            if (expected == null || expected.isEmpty() || !expected.equals(verifier)) {
                call.reply(401, "application/x-www-form-urlencoded", "oauth_problem=token_rejected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            requestTokens.remove(token);
            String access = UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(access, token);
            form(call, "oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", ""));
        });
        server.route("GET", "/wiki/rest/darkgate/1.0/teleport/*", call -> {
            if (!accessTokens.containsKey(oauth(call, "oauth_token"))) {
                call.reply(401, "text/plain", "not authorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            call.reply(200, "text/plain;charset=UTF-8", ("/plugins/servlet/teleport?user=" + call.segment(5) + "&key="
                    + UUID.randomUUID().toString().replace("-", "")).getBytes(StandardCharsets.UTF_8));
        });
        server.route("GET", "/wiki/plugins/servlet/remotepageview", call -> call.reply(200, "text/html;charset=UTF-8",
                ("<html><body><h1>Page " + call.param("pageId") + "</h1><a href=\"/wiki/pages/viewpage.action?pageId=" + call.param("pageId")
                        + "\">open</a></body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    /** An OAuth parameter from the Authorization header or else the form body ("" when absent). */
    private static String oauth(Call call, String name) throws java.io.IOException {
        String header = call.header("Authorization");
        String source = header != null ? header : call.body();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[ ,&])" + name + "=\"?([^\"&,]*)").matcher(source);
        return m.find() ? java.net.URLDecoder.decode(m.group(1), "UTF-8") : "";
    }

    private static void form(Call call, String body) throws java.io.IOException {
        call.reply(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }
}
