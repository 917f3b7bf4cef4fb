package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the tracker's webhook admin REST (/rest/webhooks/1.0/webhook: list, register, update) and for the
 * companion plug-in's update of bound users after a tracker user changed or was deleted. In memory.
 */
public class WebhookApi implements LoopbackServer.Api {

    private static final String BASE = "/rest/webhooks/1.0/webhook";

    private final List<JSONObject> webhooks = new ArrayList<>();

    @Override
    public void register(LoopbackServer server) {
        TrackerDirectory directory = server.state(TrackerDirectory.class);
        server.route("GET", BASE, call -> {
            synchronized (webhooks) {
                call.json(webhooks);
            }
        });
        server.route("POST", BASE, call -> {
            JSONObject webhook = JSON.parseObject(call.body());
            if (webhook.getString("name") == null || webhook.getString("url") == null) {
                call.reply(400, "{\"messages\":[{\"key\":\"webhooks.empty.field\"}]}");
                return;
            }
            synchronized (webhooks) {
                webhook.put("id", String.valueOf(webhooks.size() + 1));
                webhook.put("self", server.baseUrl() + BASE + "/" + webhook.getString("id"));
                webhook.put("enabled", true);
                webhooks.add(webhook);
            }
            call.reply(201, webhook.toJSONString());
        });
        server.route("PUT", BASE + "/*", call -> {
            synchronized (webhooks) {
                JSONObject webhook = webhooks.stream().filter(w -> w.getString("id").equals(call.segment(4))).findFirst().orElse(null);
                if (webhook == null) {
                    call.reply(404, "{\"messages\":[{\"key\":\"webhooks.does.not.exist\"}]}");
                    return;
                }
                JSON.parseObject(call.body()).forEach((k, v) -> {
                    if (v != null) {
                        webhook.put(k, v);
                    }
                });
                call.json(webhook);
            }
        });
        server.route("POST", PluginStore.PLUGIN + "/wechatandjirauser/updateOrDelUser", call -> {
            JSONObject changed = JSON.parseObject(call.body());
            synchronized (directory) {
                JSONObject user = directory.user(changed.getString("jiraUserKey"));
                if (user != null) {
                    user.put("userName", changed.getString("jiraUserName"));
                    user.put("email", changed.getString("jiraUserEmail"));
                    user.put("displayName", changed.getString("displayName"));
                }
                for (JSONObject row : directory.bindings(b -> changed.getString("jiraUserKey").equals(b.getString("jiraUserKey")))) {
                    row.put("jiraUserName", changed.getString("jiraUserName"));
                    row.put("jiraUserEmail", changed.getString("jiraUserEmail"));
                    row.put("displayName", changed.getString("displayName"));
                    row.put("jiraDelTag", user == null ? 1 : 0);
                }
            }
            call.json(PluginStore.values(true));
        });
    }
}
