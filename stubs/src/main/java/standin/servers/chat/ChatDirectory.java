package standin.servers.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.servers.Call;

/**
 * Stand-in for the chat service's company directory and sign-in state: the corp's credentials, departments and
 * users come from standin/servers/chat-directory.json; access tokens and sign-in codes are issued in memory.
 */
public class ChatDirectory {

    public final JSONObject data;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public ChatDirectory() throws IOException {
        try (InputStream in = ChatDirectory.class.getResourceAsStream("/standin/servers/chat-directory.json")) {
            data = JSON.parseObject(in, JSONObject.class);
        }
    }

    public String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    /** A one-time sign-in code for the user. */
    public String newCode(String userId) {
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        codes.put(code, userId);
        return code;
    }

    /** The user of a code, once; null for an unknown or used code. */
    public String takeCode(String code) {
        return code == null ? null : codes.remove(code);
    }

    /** The user of this id, or null. */
    public JSONObject user(String userId) {
        return data.getJSONArray("userlist").toJavaList(JSONObject.class).stream()
                .filter(u -> u.getString("userid").equals(userId)).findFirst().orElse(null);
    }

    /** Replies the chat service's error form. */
    public static void error(Call call, int errcode, String errmsg) throws IOException {
        JSONObject reply = new JSONObject(true);
        reply.put("errcode", errcode);
        reply.put("errmsg", errmsg);
        call.json(reply);
    }

    /** True when the call carries a valid access_token; otherwise replies the error and returns false. */
    public boolean checkToken(Call call) throws IOException {
        if (call.param("access_token") != null && tokens.contains(call.param("access_token"))) {
            return true;
        }
        error(call, 40014, "invalid access_token");
        return false;
    }

    /** The chat service's success form with the given fields. */
    public static JSONObject ok() {
        JSONObject reply = new JSONObject(true);
        reply.put("errcode", 0);
        reply.put("errmsg", "ok");
        return reply;
    }
}
