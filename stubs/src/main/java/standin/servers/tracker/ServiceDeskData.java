package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the service desk's data: portals with their request-type groups, request types and fields, and the
 * knowledge-base articles (from standin/servers/tracker-data.json); the requests created, kept in memory.
 */
public class ServiceDeskData {

    public final List<JSONObject> portals;

    public final List<JSONObject> articles;

    public final List<JSONObject> requests = new ArrayList<>();

    public final List<JSONObject> notices = new ArrayList<>();

    public final JSONObject data;

    public ServiceDeskData() throws IOException {
        try (InputStream in = ServiceDeskData.class.getResourceAsStream("/standin/servers/tracker-data.json")) {
            data = JSON.parseObject(in, JSONObject.class);
            portals = data.getJSONArray("portals").toJavaList(JSONObject.class);
            articles = data.getJSONArray("articles").toJavaList(JSONObject.class);
        }
    }

    public JSONObject portal(String id) {
        return portals.stream().filter(p -> p.getString("id").equals(id)).findFirst().orElse(null);
    }

    /** The created request of this issue id, or null. */
    public synchronized JSONObject request(String issueId) {
        return requests.stream().filter(r -> r.getString("requestId").equals(issueId)).findFirst().orElse(null);
    }

    /** The request type of this id, or null. */
    public JSONObject requestType(String id) {
        for (JSONObject portal : portals) {
            for (JSONObject group : portal.getJSONArray("groups").toJavaList(JSONObject.class)) {
                for (JSONObject type : group.getJSONArray("requestTypeBeans").toJavaList(JSONObject.class)) {
                    if (type.getString("id").equals(id)) {
                        return type;
                    }
                }
            }
        }
        return null;
    }
}
