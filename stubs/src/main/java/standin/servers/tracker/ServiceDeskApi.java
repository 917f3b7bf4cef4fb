package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the companion plug-in's service-desk REST the chat bot uses (portals, request-type groups, request
 * type fields, creating a request, which is kept in memory) and the service desk's shared knowledge-base search.
 */
public class ServiceDeskApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        ServiceDeskData data = server.state(ServiceDeskData.class);
        TrackerDirectory directory = server.state(TrackerDirectory.class);
        server.route("GET", PluginStore.PLUGIN + "/serviceDesk/getAllServiceDeskPortals", call -> call.json(data.portals.stream().map(p -> {
            JSONObject portal = JSON.parseObject(p.toJSONString());
            portal.remove("groups");
            return portal;
        }).collect(Collectors.toList())));
        server.route("GET", PluginStore.PLUGIN + "/serviceDesk/getGroupsAndRequestTypesByPortalId", call -> {
            JSONObject portal = data.portal(call.param("portalId"));
            call.json(portal == null ? new JSONArray() : portal.getJSONArray("groups"));
        });
        server.route("GET", PluginStore.PLUGIN + "/serviceDesk/getRequestTypeFields", call -> {
            JSONObject type = data.requestType(call.param("requestTypeId"));
            if (type == null) {
                call.reply(404, "{\"status\":\"404\",\"values\":{\"msg\":\"no such request type\"}}");
                return;
            }
            List<JSONObject> fields = type.getJSONArray("fields").toJavaList(JSONObject.class);
            fields.forEach(f -> f.put("serviceDeskId", type.get("portalId")));
            call.json(PluginStore.values(fields));
        });
        server.route("POST", PluginStore.PLUGIN + "/serviceDeskRequest/createServiceDeskRequest", call -> {
            JSONObject request = JSON.parseObject(call.body());
            JSONObject type = data.requestType(request.getString("requestTypeId"));
            JSONObject reply = new JSONObject(true);
            Map<String, Object> values = request.getJSONObject("fieldValues");
            boolean known = directory.users.stream().anyMatch(u -> u.getString("userName").equals(request.getString("userName")));
            if (type == null || !known || values == null || values.get("summary") == null || values.get("summary").toString().trim().isEmpty()) {
                reply.put("status", "400");
                reply.put("values", JSON.parseObject("{\"msg\":\"request type, reporter and summary are required\"}"));
            } else {
                synchronized (data) {
                    request.put("requestId", 10000 + data.requests.size() + 1);
                    request.put("issueKey", "SD-" + (data.requests.size() + 1));
                    request.put("summary", values.get("summary"));
                    JSONArray approvals = new JSONArray();
                    for (Object approver : type.getJSONArray("approvers") == null ? new JSONArray() : type.getJSONArray("approvers")) {
                        approvals.add(JSON.parseObject("{\"approver\":\"" + approver + "\",\"decision\":\"pending\"}"));
                    }
                    request.put("approvals", approvals);
                    request.put("status", approvals.isEmpty() ? "Waiting for support" : "Waiting for approval");
                    request.put("history", new JSONArray());
                    request.put("participants", new JSONArray());
                    request.put("comments", new JSONArray());
                    request.put("watchers", new JSONArray());
                    request.put("resolution", "");
                    data.requests.add(request);
                }
                reply.put("status", "200");
                reply.put("values", request);
            }
            call.json(reply);
        });
        server.route("GET", "/rest/servicedesk/knowledgebase/latest/articles/shared/search", call -> call.json(IssueApi.searchArticles(call, data)));
    }
}
