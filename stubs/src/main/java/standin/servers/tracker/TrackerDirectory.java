package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the tracker's users and the companion plug-in's store of chat-user bindings (one row per chat user:
 * isBind 0 none, 1 applied, 2 bound; approveState 1 = approver) and approval log. Starts from
 * standin/servers/tracker-data.json; changes are kept in memory.
 */
public class TrackerDirectory {

    public final List<JSONObject> users = new ArrayList<>();

    public final Map<String, JSONObject> bindings = new LinkedHashMap<>();

    public final List<JSONObject> approveLog = new ArrayList<>();

    public TrackerDirectory() throws IOException {
        try (InputStream in = TrackerDirectory.class.getResourceAsStream("/standin/servers/tracker-data.json")) {
            JSONObject data = JSON.parseObject(in, JSONObject.class);
            users.addAll(data.getJSONArray("users").toJavaList(JSONObject.class));
            data.getJSONArray("bindings").toJavaList(JSONObject.class).forEach(b -> bindings.put(b.getString("weChatUserId"), b));
        }
    }

    /** The tracker user with this key, or null. */
    public synchronized JSONObject user(String userKey) {
        return users.stream().filter(u -> u.getString("userKey").equals(userKey)).findFirst().orElse(null);
    }

    public synchronized List<JSONObject> bindings(Predicate<JSONObject> filter) {
        return bindings.values().stream().filter(filter).collect(Collectors.toList());
    }

    /** The binding row of a chat user, made from the synced chat user when there is none yet. */
    public synchronized JSONObject binding(String weChatUserId, PluginStore store) {
        JSONObject row = bindings.get(weChatUserId);
        JSONObject chatUser = store.weChatUsers.get(weChatUserId);
        if (row == null && chatUser != null) {
            row = new JSONObject(true);
            row.put("weChatUserId", weChatUserId);
            row.put("weChatUserName", chatUser.getString("name"));
            row.put("weChatMobile", chatUser.getString("mobile"));
            row.put("weChatEmail", chatUser.getString("email"));
            row.put("depts", chatUser.get("depts"));
            row.put("deptId", chatUser.getString("deptId"));
            row.put("userType", "jira");
            row.put("isBind", 0);
            row.put("approveState", 0);
            row.put("jiraDelTag", 0);
            for (String key : new String[]{"jiraUserKey", "jiraUserName", "jiraUserEmail", "displayName"}) {
                row.put(key, "");
            }
            bindings.put(weChatUserId, row);
        }
        return row;
    }
}
