/* Stand-in for another plug-in on the same wiki (the chat plug-in "WeChat Work for Confluence", key
 * com.prilano.confluence.plugin.weChat-CF): its message REST, mounted by the stand-in host at /rest/weChat-CF/2.
 * It checks the weChatNotiToken header against the value shared in the global plug-in settings, records what it
 * got (log line + in-memory list) and answers with the plug-in's result codes; it sends nothing further. */
package standin.confluence.wechatcf;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.host.HostContext;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Path("/message")
public class WeChatMessageResource {
    private static final Logger LOG = LoggerFactory.getLogger(WeChatMessageResource.class);

    /** Global plug-in settings key of the shared token. */
    public static final String TOKEN_KEY = "com.prilano.confluence.plugin.weChat-CF.weChatNotiToken";

    private static final List<Received> RECEIVED = new CopyOnWriteArrayList<>();

    /** Every request received since start, oldest first. */
    public static List<Received> received() {
        return new ArrayList<>(RECEIVED);
    }

    @POST
    @Path("/sendMessage")
    @Produces(MediaType.APPLICATION_JSON)
    public String sendMessage(@HeaderParam("weChatNotiToken") String token, String body) {
        String code = check(token, body);
        RECEIVED.add(new Received(token, body, code));
        LOG.info("weChat-CF stand-in: sendMessage -> {}: {}", code, body);
        return new JSONObject().put("code", code).put("msg", "00000".equals(code) ? "success" : "failed").toString();
    }

    private static String check(String token, String body) {
        if (token == null || token.isEmpty()) {
            return "90008";
        }
        Object shared = HostContext.getBean(PluginSettingsFactory.class).createGlobalSettings().get(TOKEN_KEY);
        if (!token.equals(shared)) {
            return "90002";
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (RuntimeException e) {
            return "90000";
        }
        if (json.optJSONArray("userKey") == null || json.getJSONArray("userKey").length() == 0) {
            return "90000";
        }
        if (json.optString("title").isEmpty()) {
            return "90005";
        }
        if (json.optInt("mode") == 2 && json.optString("url").isEmpty()) {
            return "90006";
        }
        return "00000";
    }

    /** One request: the token header, the JSON body and the code answered. */
    public static final class Received {
        public final String token;
        public final String body;
        public final String code;

        Received(String token, String body, String code) {
            this.token = token;
            this.body = body;
            this.code = code;
        }
    }
}
