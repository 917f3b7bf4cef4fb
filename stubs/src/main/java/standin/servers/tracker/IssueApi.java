package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.servers.Call;
import standin.servers.LoopbackServer;

/**
 * Stand-in for the tracker's issue REST the portal uses (watchers, attachments and their download), the service
 * desk's customer REST (customers, request-type fields, temporary attachments, request comments, knowledge-base
 * search, user search, article ratings), its images and avatars, and the companion plug-in's status history,
 * approvals, avatars, user language and user search. In memory.
 */
public class IssueApi implements LoopbackServer.Api {

    /** A 1x1 PNG served for every avatar and image. */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final Map<String, Multipart> attachments = new LinkedHashMap<>();
    private final Map<String, String> avatars = new LinkedHashMap<>();
    private final List<JSONObject> ratings = new ArrayList<>();

    @Override
    public void register(LoopbackServer server) {
        ServiceDeskData data = server.state(ServiceDeskData.class);
        TrackerDirectory directory = server.state(TrackerDirectory.class);
        // Any POST under an issue path not ending in /watchers is taken as an attachment upload,
        // whatever the rest of the path says, and the X-Atlassian-Token header the real tracker
        // requires for such uploads is not checked.
        server.route("POST", "/rest/api/2/issue/*", call -> {
            JSONObject request = data.request(call.segment(4));
            if (request == null) {
                call.reply(404, "{\"errorMessages\":[\"Issue Does Not Exist\"]}");
            } else if (call.path().endsWith("/watchers")) {
                String name = JSON.parseObject(call.body(), String.class);
                if (directory.users.stream().noneMatch(u -> u.getString("userName").equals(name))) {
                    call.reply(400, "{\"errorMessages\":[\"The user \\\"" + name + "\\\" does not exist\"]}");
                    return;
                }
                synchronized (data) {
                    request.getJSONArray("watchers").remove(name);
                    request.getJSONArray("watchers").add(name);
                }
                call.reply(204, "");
            } else {
                JSONArray stored = new JSONArray();
                for (Multipart file : Multipart.files(call.header("Content-Type"), call.bytes())) {
                    stored.add(store(file));
                }
                call.json(stored);
            }
        });
        // Every DELETE under an issue path only drops the username parameter from the watchers,
        // whereas on the real tracker a DELETE of the bare issue path deletes the issue.
        server.route("DELETE", "/rest/api/2/issue/*", call -> {
            JSONObject request = data.request(call.segment(4));
            if (request == null) {
                call.reply(404, "{\"errorMessages\":[\"Issue Does Not Exist\"]}");
                return;
            }
            synchronized (data) {
                request.getJSONArray("watchers").remove(call.param("username"));
            }
            call.reply(204, "");
        });
        server.route("GET", "/secure/attachment/*", call -> {
            Multipart file = attachments.get(call.segment(2));
            if (file == null) {
                call.reply(404, "{\"errorMessages\":[\"no such attachment\"]}");
            } else {
                call.reply(200, file.contentType, file.content);
            }
        });
        // Every POST below a desk id is treated as a temporary-file upload, whatever follows the
        // id.
        server.route("POST", "/rest/servicedeskapi/servicedesk/*", call -> {
            JSONArray temporary = new JSONArray();
            for (Multipart file : Multipart.files(call.header("Content-Type"), call.bytes())) {
                JSONObject stored = store(file);
                temporary.add(JSON.parseObject("{\"temporaryAttachmentId\":\"temp" + stored.getString("id") + "\",\"fileName\":" + JSON.toJSONString(file.fileName) + "}"));
            }
            call.json(JSON.parseObject("{\"temporaryAttachments\":" + temporary.toJSONString() + "}"));
        });
        // Any GET below a desk id ignores that id and reads only the request type id. Each field
        // comes back with just fieldId, name and required, where the real reply also carries valid
        // values and the field schema.
        server.route("GET", "/rest/servicedeskapi/servicedesk/*", call -> {
            JSONObject type = data.requestType(call.segment(5));
            if (type == null) {
                call.reply(404, "{\"errorMessage\":\"no such request type\"}");
                return;
            }
            JSONArray fields = new JSONArray();
            type.getJSONArray("fields").toJavaList(JSONObject.class).forEach(f -> fields.add(JSON.parseObject("{\"fieldId\":\"" + f.getString("jiraField")
                    + "\",\"name\":\"" + f.getString("fieldName") + "\",\"required\":" + f.getBooleanValue("required") + "}")));
            call.json(JSON.parseObject("{\"requestTypeFields\":" + fields.toJSONString() + "}"));
        });
        server.route("POST", "/rest/servicedeskapi/customer", call -> {
            JSONObject customer = JSON.parseObject(call.body());
            JSONObject user = new JSONObject(true);
            synchronized (directory) {
                user.put("userKey", "JIRAUSER" + (20000 + directory.users.size()));
                user.put("userName", customer.getString("email"));
                user.put("displayName", customer.getString("displayName"));
                user.put("email", customer.getString("email"));
                user.put("isCustomer", "true");
                user.put("avatar", "");
                directory.users.add(user);
            }
            // The reply lacks fields the real customer reply carries, such as active and _links.
            call.reply(201, "{\"key\":\"" + user.getString("userKey") + "\",\"name\":" + JSON.toJSONString(user.getString("userName"))
                    + ",\"emailAddress\":" + JSON.toJSONString(user.getString("email")) + ",\"displayName\":" + JSON.toJSONString(user.getString("displayName")) + "}");
        });
        // Ids are read from the positions of request/{id}/comment/{id}, so a bare request read
        // gets 404 here, unlike on the real tracker.
        server.route("GET", "/rest/servicedeskapi/request/*", call -> {
            JSONObject request = data.request(call.segment(3));
            JSONObject comment = request == null ? null : (JSONObject) request.getJSONArray("comments").stream()
                    .filter(c -> ((JSONObject) c).getString("id").equals(call.segment(5))).findFirst().orElse(null);
            if (comment == null) {
                call.reply(404, "{\"errorMessage\":\"no such comment\"}");
                return;
            }
            JSONObject reply = new JSONObject(true);
            reply.put("id", comment.getString("id"));
            reply.put("body", comment.getString("body"));
            // public is sent as the string "true" or "false", where the real tracker sends a JSON
            // boolean, and author holds only key and name.
            reply.put("public", String.valueOf(comment.getBooleanValue("isPublic")));
            reply.put("author", JSON.parseObject("{\"key\":\"" + comment.getString("authorKey") + "\",\"name\":\"" + comment.getString("authorUserName") + "\"}"));
            call.json(reply);
        });
        server.route("GET", "/rest/servicedesk/knowledgebase/latest/articles/search", call -> {
            JSONObject portal = data.portals.stream().filter(p -> p.getString("projectKey").equals(call.param("project"))).findFirst().orElse(null);
            call.json(portal == null ? JSON.parseObject("{\"status\":\"200\",\"values\":{\"results\":[]}}") : searchArticles(call, data));
        });
        server.route("GET", "/rest/servicedesk/1/customer/user-search", call -> {
            String query = call.param("query") == null ? "" : call.param("query").toLowerCase();
            call.json(directory.users.stream().filter(u -> (u.getString("userName") + " " + u.getString("displayName")).toLowerCase().contains(query))
                    .map(u -> JSON.parseObject("{\"id\":\"" + u.getString("userKey") + "\",\"displayName\":" + JSON.toJSONString(u.getString("displayName"))
                            + ",\"emailAddress\":\"" + u.getString("email") + "\"}")).collect(Collectors.toList()));
        });
        server.route("POST", "/rest/servicedesk/reports/*", call -> {
            JSONObject rating = JSON.parseObject(call.body());
            rating.put("portalId", call.segment(3));
            rating.put("key", call.segment(5));
            synchronized (ratings) {
                ratings.add(rating);
            }
            call.json(rating);
        });
        // Every avatar and image address returns the same 1x1 PNG whatever id, owner or size is
        // asked, where the real tracker serves the stored picture.
        for (String image : new String[]{"/servicedesk/customershim/secure/viewavatar", "/secure/useravatar", "/rest/servicedesk/1/customer/viewport-resources/*"}) {
            server.route("GET", image, call -> call.reply(200, "image/png", PNG));
        }
        server.route("GET", PluginStore.PLUGIN + "/jiraIssueStatus/getAllChangeItems", call -> {
            JSONObject request = data.request(call.param("issueId"));
            call.json(PluginStore.values(request == null ? new JSONArray() : request.getJSONArray("history")));
        });
        server.route("GET", PluginStore.PLUGIN + "/approvals/getApprovals", call -> {
            JSONObject request = data.request(call.param("issue"));
            call.json(PluginStore.values(request == null ? new JSONArray() : request.getJSONArray("approvals")));
        });
        server.route("GET", PluginStore.PLUGIN + "/jiraAvatar/allAvatar", call -> {
            List<JSONObject> all = new ArrayList<>();
            for (int id = 10500; id < 10503; id++) {
                all.add(JSON.parseObject("{\"id\":\"" + id + "\",\"url\":\"" + server.baseUrl() + "/secure/useravatar?avatarId=" + id + "\"}"));
            }
            call.json(PluginStore.values(all));
        });
        server.route("GET", PluginStore.PLUGIN + "/jiraAvatar/setCustomUserAvatar", call -> {
            if (directory.users.stream().noneMatch(u -> u.getString("userName").equals(call.param("userName")))) {
                call.reply(404, "{\"errCode\":404,\"errMsg\":\"no such user\"}");
                return;
            }
            synchronized (avatars) {
                avatars.put(call.param("userName"), server.baseUrl() + "/secure/useravatar?ownerId=" + call.param("userName") + "&avatarId=" + call.param("avatarId"));
            }
            call.json(PluginStore.values(JSON.parseObject("{\"avatarUrl\":\"" + avatars.get(call.param("userName")) + "\"}")));
        });
        server.route("GET", PluginStore.PLUGIN + "/jiraAvatar/getCustomUserAvatar", call -> {
            synchronized (avatars) {
                call.json(PluginStore.values(JSON.parseObject("{\"avatarUrl\":\"" + avatars.getOrDefault(call.param("userName"), "") + "\"}")));
            }
        });
        server.route("GET", PluginStore.PLUGIN + "/jiraInternationalization/getInternationalization", call -> {
            JSONObject user = directory.users.stream().filter(u -> u.getString("userName").equals(call.param("userName"))).findFirst().orElse(null);
            call.json(PluginStore.values(JSON.parseObject("{\"language\":\"" + (user == null || user.getString("language") == null ? "en" : user.getString("language")) + "\"}")));
        });
        server.route("GET", PluginStore.PLUGIN + "/jiraUser/searchJiraOrCustomer", call -> {
            String query = call.param("query") == null ? "" : call.param("query").toLowerCase();
            JSONObject reply = new JSONObject(true);
            reply.put("status", "200");
            reply.put("values", directory.users.stream().filter(u -> (u.getString("userName") + " " + u.getString("email")).toLowerCase().contains(query))
                    .filter(u -> !"jira".equals(call.param("type")) || "false".equals(u.getString("isCustomer"))).collect(Collectors.toList()));
            call.json(reply);
        });
    }

    /**
     * Each stored file is described only by id, filename and size, where the real tracker's
     * attachment entries also carry author, created, mimeType and content.
     */
    private JSONObject store(Multipart file) {
        synchronized (attachments) {
            String id = String.valueOf(30000 + attachments.size() + 1);
            attachments.put(id, file);
            return JSON.parseObject("{\"id\":\"" + id + "\",\"filename\":" + JSON.toJSONString(file.fileName) + ",\"size\":" + file.content.length + "}");
        }
    }

    /** The knowledge-base search reply, paged by resultsPerPage and pageNumber (from 1). */
    static JSONObject searchArticles(Call call, ServiceDeskData data) {
        String query = call.param("query") == null ? "" : call.param("query").toLowerCase();
        List<JSONObject> found = data.articles.stream()
                .filter(a -> (a.getString("title") + " " + a.getString("bodyTextHighlights")).toLowerCase().contains(query)).collect(Collectors.toList());
        int size = call.param("resultsPerPage") == null ? found.size() : Integer.parseInt(call.param("resultsPerPage"));
        int page = call.param("pageNumber") == null ? 1 : Integer.parseInt(call.param("pageNumber"));
        JSONObject values = new JSONObject(true);
        values.put("total", found.size());
        values.put("results", found.stream().skip((long) (page - 1) * size).limit(size).collect(Collectors.toList()));
        JSONObject reply = new JSONObject(true);
        reply.put("status", "200");
        reply.put("values", values);
        return reply;
    }
}
