package standin.servers.tracker;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the tracker's user REST (/rest/api/2/user) and the companion plug-in's tracker-user list and custom
 * avatar reads.
 */
public class JiraUserApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        TrackerDirectory directory = server.state(TrackerDirectory.class);
        server.route("GET", PluginStore.PLUGIN + "/jiraUser/getAllJiraUsers", call -> call.json(PluginStore.values(directory.users)));
        // Only key is read, though the real tracker also accepts username. avatarUrls holds one
        // size, where the real reply has four.
        server.route("GET", "/rest/api/2/user", call -> {
            JSONObject user = directory.user(call.param("key"));
            if (user == null) {
                call.reply(404, "{\"errorMessages\":[\"The user with the key '" + call.param("key") + "' does not exist\"]}");
                return;
            }
            JSONObject reply = new JSONObject(true);
            reply.put("key", user.getString("userKey"));
            reply.put("name", user.getString("userName"));
            reply.put("displayName", user.getString("displayName"));
            reply.put("emailAddress", user.getString("email"));
            reply.put("avatarUrls", Collections.singletonMap("48x48", server.baseUrl() + "/secure/useravatar?ownerId=" + user.getString("userName")));
            call.json(reply);
        });
    }
}
