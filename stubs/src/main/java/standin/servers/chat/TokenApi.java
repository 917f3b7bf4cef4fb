package standin.servers.chat;

import com.alibaba.fastjson.JSONObject;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the chat service's gettoken: an access token for the corp id and the app secret.
 */
public class TokenApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        ChatDirectory directory = server.state(ChatDirectory.class);
        server.route("GET", "/cgi-bin/gettoken", call -> {
            if (!directory.data.getString("corpid").equals(call.param("corpid"))) {
                ChatDirectory.error(call, 40013, "invalid corpid");
            } else if (!directory.data.getString("corpsecret").equals(call.param("corpsecret"))) {
                ChatDirectory.error(call, 40001, "invalid credential");
            } else {
                JSONObject reply = ChatDirectory.ok();
                reply.put("access_token", directory.newToken());
                // Tokens never expire in this stub despite the 7200 seconds claimed, unlike real
                // ones.
                reply.put("expires_in", 7200);
                call.json(reply);
            }
        });
    }
}
