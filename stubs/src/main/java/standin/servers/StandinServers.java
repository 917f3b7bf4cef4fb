package standin.servers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import standin.servers.chat.AppChatApi;
import standin.servers.chat.CallbackApi;
import standin.servers.chat.DirectoryApi;
import standin.servers.chat.MessageApi;
import standin.servers.chat.OAuth2Api;
import standin.servers.chat.TokenApi;
import standin.servers.tracker.BindingApi;
import standin.servers.tracker.IssueApi;
import standin.servers.tracker.JiraUserApi;
import standin.servers.tracker.LicenseApi;
import standin.servers.tracker.RequestApi;
import standin.servers.tracker.ServiceDeskApi;
import standin.servers.tracker.WebhookApi;
import standin.servers.tracker.WikiApi;
import standin.servers.tracker.WeChatDirectoryApi;

/**
 * Starts the two stand-in servers that part 005 (the enterprise chat app's back end) talks to, on loopback:
 * the issue tracker with its companion plug-in's REST (calls must carry an OAuth 1.0a RSA-SHA1 header), and the chat
 * service's HTTP API. Each list names the API area classes of one server; add a class to add endpoints.
 * Arguments: [tracker port (default 19061)] [chat port (default 19062)].
 */
public class StandinServers {

    public static final List<LoopbackServer.Api> TRACKER_APIS = Arrays.asList(
            new LicenseApi(),
            new WeChatDirectoryApi(),
            new JiraUserApi(),
            new BindingApi(),
            new ServiceDeskApi(),
            new RequestApi(),
            new IssueApi(),
            new WebhookApi(),
            new WikiApi()
    );

    public static final List<LoopbackServer.Api> CHAT_APIS = Arrays.asList(
            new TokenApi(),
            new DirectoryApi(),
            new OAuth2Api(),
            new MessageApi(),
            new CallbackApi(),
            new AppChatApi()
    );

    public static LoopbackServer tracker(int port) throws IOException {
        return new LoopbackServer(port, StandinServers::signed, TRACKER_APIS);
    }

    public static LoopbackServer chat(int port) throws IOException {
        return new LoopbackServer(port, call -> true, CHAT_APIS);
    }

    /** The tracker only answers calls signed with OAuth 1.0a RSA-SHA1 that carry an access token (the OAuth
     * authorize page is for people). */
    static boolean signed(Call call) throws java.io.IOException {
        if (call.path().endsWith("/oauth/authorize")) {
            return true;
        }
        String auth = call.path().contains("/oauth/") && call.header("Authorization") == null ? "OAuth " + call.body().replace("&", ",")
                .replace("oauth_signature_method=RSA-SHA1", "oauth_signature_method=\"RSA-SHA1\"") : call.header("Authorization");
        return auth != null && auth.startsWith("OAuth ") && auth.contains("oauth_signature_method=\"RSA-SHA1\"")
                && auth.contains("oauth_signature=") && (auth.contains("oauth_token=") || call.path().contains("/oauth/"));
    }

    public static void main(String[] args) throws Exception {
        LoopbackServer tracker = tracker(args.length > 0 ? Integer.parseInt(args[0]) : 19061);
        LoopbackServer chat = chat(args.length > 1 ? Integer.parseInt(args[1]) : 19062);
        System.out.println("stand-in tracker at " + tracker.baseUrl() + ", stand-in chat service at " + chat.baseUrl());
        Thread.currentThread().join();
    }
}
