package standin.servers.chat;

import com.alibaba.fastjson.JSONObject;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the chat service's web sign-in: the OAuth2 authorize page signs in the directory's signedInUser
 * (or the stand-in-only parameter userid) and redirects back to redirect_uri with a one-time code;
 * user/getuserinfo turns the code into the user id.
 */
public class OAuth2Api implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        ChatDirectory directory = server.state(ChatDirectory.class);
        server.route("GET", "/connect/oauth2/authorize", call -> {
            String userId = call.param("userid") != null ? call.param("userid") : directory.data.getString("signedInUser");
            String redirect = call.param("redirect_uri");
            if (!directory.data.getString("corpid").equals(call.param("appid")) || redirect == null || directory.user(userId) == null) {
                ChatDirectory.error(call, 40013, "invalid appid, redirect_uri or user");
                return;
            }
            String state = call.param("state") == null ? "" : call.param("state");
            call.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + directory.newCode(userId) + "&state=" + state);
        });
        server.route("GET", "/cgi-bin/user/getuserinfo", call -> {
            if (directory.checkToken(call)) {
                String userId = directory.takeCode(call.param("code"));
                if (userId == null) {
                    ChatDirectory.error(call, 40029, "invalid code");
                } else {
                    JSONObject reply = ChatDirectory.ok();
                    reply.put("UserId", userId);
                    reply.put("DeviceId", "");
                    call.json(reply);
                }
            }
        });
    }
}
