package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the companion plug-in's REST of chat-user bindings (wechatandjirauser/*) and its approval log.
 */
public class BindingApi implements LoopbackServer.Api {

    private static final String BASE = PluginStore.PLUGIN + "/wechatandjirauser/";

    @Override
    public void register(LoopbackServer server) {
        TrackerDirectory directory = server.state(TrackerDirectory.class);
        PluginStore store = server.state(PluginStore.class);
        server.route("POST", BASE + "applyBinding", call -> {
            JSONObject chatUser = JSON.parseObject(call.body());
            synchronized (directory) {
                store.weChatUsers.putIfAbsent(chatUser.getString("weChatUserId"), chatUser);
                JSONObject row = directory.binding(chatUser.getString("weChatUserId"), store);
                row.put("isBind", 1);
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("user", row);
                values.put("approveUser", approvers(directory));
                call.json(PluginStore.values(values));
            }
        });
        server.route("POST", BASE + "bindUser", call -> {
            JSONObject body = JSON.parseObject(call.body());
            synchronized (directory) {
                JSONObject row = directory.binding(body.getString("weChatUserId"), store);
                JSONObject user = directory.user(body.getString("jiraUserKey"));
                if (row == null || user == null) {
                    call.json("false");
                    return;
                }
                directory.bindings(b -> user.getString("userKey").equals(b.getString("jiraUserKey")) && b != row).forEach(BindingApi::unbind);
                row.put("jiraUserKey", user.getString("userKey"));
                row.put("jiraUserName", user.getString("userName"));
                row.put("jiraUserEmail", user.getString("email"));
                row.put("displayName", user.getString("displayName"));
                row.put("isBind", 2);
                call.json("true");
            }
        });
        server.route("POST", BASE + "rejectBindApplication", call -> {
            synchronized (directory) {
                JSONObject row = directory.bindings.get(JSON.parseObject(call.body()).getString("weChatUserId"));
                boolean pending = row != null && row.getIntValue("isBind") == 1;
                if (pending) {
                    row.put("isBind", 0);
                }
                call.json(String.valueOf(pending));
            }
        });
        server.route("POST", BASE + "doUnBind", call -> {
            synchronized (directory) {
                JSONObject row = directory.bindings.get(JSON.parseObject(call.body()).getString("weChatUserId"));
                if (row != null) {
                    unbind(row);
                }
                call.json(String.valueOf(row != null));
            }
        });
        server.route("POST", BASE + "getWeChatUerById", call -> {
            String id = JSON.parseObject(call.body()).getString("weChatUserId");
            call.json(PluginStore.values(directory.bindings(b -> b.getString("weChatUserId").equals(id)).stream().findFirst().orElse(null)));
        });
        server.route("POST", BASE + "getWeChatUerByJiraUserKey", call -> {
            String key = JSON.parseObject(call.body()).getString("jiraUserKey");
            call.json(PluginStore.values(directory.bindings(b -> key.equals(b.getString("jiraUserKey")) && b.getIntValue("isBind") == 2)
                    .stream().findFirst().orElse(null)));
        });
        server.route("GET", BASE + "getAllWeChatAndJiraUser", call -> call.json(PluginStore.values(directory.bindings(b -> true))));
        server.route("GET", BASE + "getWeChatAndJiraUserByBindAndApprove", call -> call.json(PluginStore.values(approvers(directory))));
        server.route("GET", BASE + "getNotBindUser", call -> {
            // one row per tracker user matching the query, with the chat user bound to it (isBind 2) if any
            String query = call.param("query") == null ? "" : call.param("query").toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            synchronized (directory) {
                for (JSONObject user : directory.users) {
                    if ((user.getString("userName") + " " + user.getString("displayName") + " " + user.getString("email")).toLowerCase().contains(query)) {
                        JSONObject row = directory.bindings(b -> user.getString("userKey").equals(b.getString("jiraUserKey")) && b.getIntValue("isBind") == 2)
                                .stream().findFirst().orElse(null);
                        JSONObject copy = new JSONObject(true);
                        copy.put("weChatUserId", row == null ? "" : row.getString("weChatUserId"));
                        copy.put("isBind", row == null ? 0 : 2);
                        copy.put("jiraUserKey", user.getString("userKey"));
                        copy.put("jiraUserName", user.getString("userName"));
                        copy.put("jiraUserEmail", user.getString("email"));
                        copy.put("displayName", user.getString("displayName"));
                        rows.add(copy);
                    }
                }
            }
            call.json(PluginStore.values(rows));
        });
        server.route("POST", PluginStore.PLUGIN + "/jiraUserApproveLog/createApproveLog", call -> {
            JSONObject log = JSON.parseObject(call.body());
            synchronized (directory) {
                log.put("id", directory.approveLog.size() + 1);
                log.put("createDate", System.currentTimeMillis());
                directory.approveLog.add(log);
            }
            JSONObject reply = new JSONObject(true);
            reply.put("status", 200);
            reply.put("values", log);
            call.json(reply);
        });
    }

    private static List<JSONObject> approvers(TrackerDirectory directory) {
        return directory.bindings(b -> b.getIntValue("isBind") == 2 && b.getIntValue("approveState") == 1);
    }

    private static void unbind(JSONObject row) {
        row.put("isBind", 0);
        for (String key : new String[]{"jiraUserKey", "jiraUserName", "jiraUserEmail", "displayName"}) {
            row.put(key, "");
        }
    }
}
