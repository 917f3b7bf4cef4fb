package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.servers.Call;
import standin.servers.LoopbackServer;

/**
 * Stand-in for the companion plug-in's REST over service-desk requests for the customer portal: counting and
 * querying the requests and approvals of a user, request details, comments, transitions, approvals, notification
 * switches, feedback tokens and sharing; plus the portal list with request types and a project's components and
 * priorities. Works on the requests kept in {@link ServiceDeskData}.
 */
public class RequestApi implements LoopbackServer.Api {

    private static final String BASE = PluginStore.PLUGIN + "/serviceDeskRequest/";

    @Override
    public void register(LoopbackServer server) {
        ServiceDeskData data = server.state(ServiceDeskData.class);
        TrackerDirectory directory = server.state(TrackerDirectory.class);
        server.route("GET", PluginStore.PLUGIN + "/serviceDesk/getAllPortalsAndRequestTypes", call -> call.json(PluginStore.values(data.portals)));
        server.route("GET", PluginStore.PLUGIN + "/serviceDesk/getProjectComponentsAndPriorities", call -> {
            JSONObject portal = data.portals.stream().filter(p -> p.getString("projectKey").equals(call.param("projectKey"))).findFirst().orElse(null);
            if (portal == null) {
                call.reply(404, "{\"errCode\":404,\"errMsg\":\"no such project\"}");
                return;
            }
            JSONObject values = new JSONObject(true);
            values.put("components", portal.get("components"));
            values.put("priorities", data.data.get("priorities"));
            call.json(PluginStore.values(values));
        });
        server.route("GET", BASE + "countRequest", call -> call.json(PluginStore.values(mine(data, call.param("userName")).size())));
        server.route("GET", BASE + "queryRequests", call -> {
            String term = call.param("searchTerm") == null ? "" : call.param("searchTerm").toLowerCase();
            List<JSONObject> found = mine(data, call.param("userName")).stream()
                    .filter(r -> r.getString("summary").toLowerCase().contains(term))
                    .filter(r -> call.param("status") == null || r.getString("status").equals(call.param("status")))
                    .filter(r -> call.param("portalId") == null || r.getString("portalId").equals(call.param("portalId")))
                    .filter(r -> call.param("requestTypeId") == null || r.getString("requestTypeId").equals(call.param("requestTypeId")))
                    .collect(Collectors.toList());
            call.json(PluginStore.values(page(call, found)));
        });
        server.route("GET", BASE + "queryApprovals", call -> {
            boolean pending = !"false".equals(call.param("isPending"));
            List<JSONObject> found;
            synchronized (data) {
                found = data.requests.stream().filter(r -> r.getJSONArray("approvals").stream().anyMatch(a -> ((JSONObject) a).getString("approver").equals(call.param("userName"))
                        && "pending".equals(((JSONObject) a).getString("decision")) == pending)).collect(Collectors.toList());
            }
            call.json(PluginStore.values(page(call, found)));
        });
        server.route("GET", BASE + "getRequestByIssueIdForCustomer", call -> {
            JSONObject request = data.request(call.param("issueId"));
            if (request == null) {
                call.reply(404, "{\"errCode\":404,\"errMsg\":\"no such request\"}");
                return;
            }
            JSONObject reply = new JSONObject(true);
            reply.put("status", "200");
            reply.put("requestDetailsBean", request);
            call.json(reply);
        });
        server.route("POST", PluginStore.PLUGIN + "/sdComment/createComment", call -> {
            JSONObject comment = JSON.parseObject(call.body());
            JSONObject request = existing(call, data, comment.getString("issueId"));
            if (request != null) {
                synchronized (data) {
                    JSONObject user = directory.users.stream().filter(u -> u.getString("userName").equals(comment.getString("authorUserName"))).findFirst().orElse(new JSONObject());
                    comment.put("id", String.valueOf(20000 + data.requests.stream().mapToInt(r -> r.getJSONArray("comments").size()).sum() + 1));
                    comment.put("authorKey", user.getString("userKey"));
                    request.getJSONArray("comments").add(comment);
                }
                call.json(PluginStore.values(comment));
            }
        });
        server.route("GET", PluginStore.PLUGIN + "/transition/executeCustomerTransition", call -> {
            JSONObject request = existing(call, data, call.param("issueId"));
            String status = data.data.getJSONObject("transitions").getString(call.param("transitionId"));
            if (request != null && status == null) {
                call.reply(400, "{\"errCode\":400,\"errMsg\":\"no such transition\"}");
            } else if (request != null) {
                synchronized (data) {
                    request.getJSONArray("history").add(JSON.parseObject("{\"field\":\"status\",\"fromString\":\"" + request.getString("status") + "\",\"toString\":\"" + status + "\"}"));
                    request.put("status", status);
                    request.put("resolution", "Resolved".equals(status) ? "Done" : "");
                }
                call.json(PluginStore.values(request));
            }
        });
        server.route("POST", BASE + "answerApproval", call -> {
            JSONObject answer = JSON.parseObject(call.body());
            JSONObject request = existing(call, data, answer.getString("issueId"));
            if (request != null) {
                synchronized (data) {
                    JSONObject approval = (JSONObject) request.getJSONArray("approvals").stream()
                            .filter(a -> ((JSONObject) a).getString("approver").equals(answer.getString("userName"))).findFirst().orElse(null);
                    if (approval == null || !"pending".equals(approval.getString("decision"))) {
                        call.reply(400, "{\"errCode\":400,\"errMsg\":\"no pending approval for this user\"}");
                        return;
                    }
                    approval.put("decision", answer.getString("approvalType"));
                    request.put("status", "approve".equals(answer.getString("approvalType")) ? "Waiting for support" : "Declined");
                }
                call.json(PluginStore.values(request));
            }
        });
        server.route("POST", BASE + "updateNoticeMapping", call -> {
            JSONObject notice = JSON.parseObject(call.body());
            notice.put("issueId", notice.getString("issueId"));
            synchronized (data) {
                data.notices.removeIf(n -> n.getString("issueId").equals(notice.getString("issueId")) && n.getString("userKey").equals(notice.getString("userKey")));
                data.notices.add(notice);
            }
            call.json(PluginStore.values(notice));
        });
        server.route("GET", BASE + "getNoticeList", call -> {
            synchronized (data) {
                call.json(PluginStore.values(data.notices.stream().filter(n -> n.getString("issueId").equals(call.param("issueId"))).collect(Collectors.toList())));
            }
        });
        server.route("GET", BASE + "getFeedbackToken", call -> {
            JSONObject request = existing(call, data, call.param("issueId"));
            if (request != null) {
                String token = request.getString("resolution").isEmpty() ? "" : Integer.toHexString(("feedback" + request.getString("requestId")).hashCode());
                call.json(PluginStore.values(JSON.parseObject("{\"token\":\"" + token + "\"}")));
            }
        });
        server.route("GET", BASE + "getShareUsers", call -> {
            JSONObject request = existing(call, data, call.param("issueId"));
            if (request != null) {
                String text = call.param("searchText") == null ? "" : call.param("searchText").toLowerCase();
                List<JSONObject> users = directory.users.stream().filter(u -> !u.getString("userName").equals(request.getString("userName"))
                        && !request.getJSONArray("participants").stream().anyMatch(p -> ((JSONObject) p).getString("userKey").equals(u.getString("userKey")))
                        && (u.getString("userName") + " " + u.getString("displayName")).toLowerCase().contains(text)).collect(Collectors.toList());
                call.json(PluginStore.values(users));
            }
        });
        server.route("GET", BASE + "shareToUserAndOrg", call -> {
            JSONObject request = existing(call, data, call.param("issueId"));
            if (request != null) {
                List<String> keys = call.param("userKeys") == null ? Arrays.asList() : Arrays.asList(call.param("userKeys").split(","));
                if (keys.stream().anyMatch(k -> directory.user(k) == null)) {
                    call.reply(400, "{\"errCode\":400,\"errMsg\":\"unknown user\"}");
                    return;
                }
                synchronized (data) {
                    keys.forEach(k -> request.getJSONArray("participants").add(JSON.parseObject("{\"userKey\":\"" + k + "\"}")));
                }
                call.json(PluginStore.values(request.getJSONArray("participants")));
            }
        });
        server.route("GET", BASE + "deleteSharedObject", call -> {
            JSONObject request = existing(call, data, call.param("issueId"));
            if (request != null) {
                synchronized (data) {
                    request.getJSONArray("participants").removeIf(p -> ((JSONObject) p).getString("userKey").equals(call.param("userKey")));
                }
                call.json(PluginStore.values(request.getJSONArray("participants")));
            }
        });
    }

    /** The requests this user reported. */
    private static List<JSONObject> mine(ServiceDeskData data, String userName) {
        synchronized (data) {
            return data.requests.stream().filter(r -> r.getString("userName").equals(userName)).collect(Collectors.toList());
        }
    }

    private static JSONObject page(Call call, List<JSONObject> found) {
        int start = call.param("start") == null ? 0 : Integer.parseInt(call.param("start"));
        int limit = call.param("limit") == null ? found.size() : Integer.parseInt(call.param("limit"));
        JSONObject page = new JSONObject(true);
        page.put("total", found.size());
        page.put("results", found.stream().skip(start).limit(limit).collect(Collectors.toList()));
        return page;
    }

    /** The request, or null after replying 404. */
    private static JSONObject existing(Call call, ServiceDeskData data, String issueId) throws java.io.IOException {
        JSONObject request = issueId == null ? null : data.request(issueId);
        if (request == null) {
            call.reply(404, "{\"errCode\":404,\"errMsg\":\"no such request\"}");
        }
        return request;
    }
}
