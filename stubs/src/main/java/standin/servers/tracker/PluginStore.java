package standin.servers.tracker;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the data the tracker's companion chat plug-in keeps: the chat departments and users synced into it.
 * In memory, as posted.
 */
public class PluginStore {

    /** The companion plug-in's REST base path under the tracker's base URL (setting pluginBaseUrl). */
    public static final String PLUGIN = "/rest/prilano-WeChatWork/latest";

    public final Map<Integer, JSONObject> departments = new LinkedHashMap<>();

    public final Map<String, JSONObject> weChatUsers = new LinkedHashMap<>();

    /** The plug-in's reply form: {"values": ...}. */
    public static Map<String, Object> values(Object values) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("values", values);
        return reply;
    }

    public synchronized List<JSONObject> departmentList() {
        return new ArrayList<>(departments.values());
    }

    public synchronized List<JSONObject> weChatUserList() {
        return new ArrayList<>(weChatUsers.values());
    }
}
