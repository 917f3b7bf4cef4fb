package standin.servers.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the chat service's directory reads: department/list (a department and all below it, or all),
 * user/list (members of a department, with fetch_child=1 also of those below it) and user/get.
 */
public class DirectoryApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        ChatDirectory directory = server.state(ChatDirectory.class);
        server.route("GET", "/cgi-bin/department/list", call -> {
            if (directory.checkToken(call)) {
                List<JSONObject> all = directory.data.getJSONArray("department").toJavaList(JSONObject.class);
                Set<Integer> ids = call.param("id") == null || call.param("id").isEmpty()
                        ? all.stream().map(d -> d.getInteger("id")).collect(Collectors.toSet())
                        : below(all, Integer.parseInt(call.param("id")), true);
                JSONObject reply = ChatDirectory.ok();
                reply.put("department", all.stream().filter(d -> ids.contains(d.getInteger("id"))).collect(Collectors.toList()));
                call.json(reply);
            }
        });
        server.route("GET", "/cgi-bin/user/list", call -> {
            if (directory.checkToken(call)) {
                List<JSONObject> all = directory.data.getJSONArray("department").toJavaList(JSONObject.class);
                // A missing or non-numeric department_id makes parseInt throw here, where the real
                // service answers with an error reply.
                int id = Integer.parseInt(call.param("department_id"));
                if (all.stream().noneMatch(d -> d.getInteger("id") == id)) {
                    ChatDirectory.error(call, 60123, "invalid party id");
                    return;
                }
                Set<Integer> ids = below(all, id, "1".equals(call.param("fetch_child")));
                JSONObject reply = ChatDirectory.ok();
                reply.put("userlist", directory.data.getJSONArray("userlist").toJavaList(JSONObject.class).stream()
                        .filter(u -> u.getJSONArray("department").toJavaList(Integer.class).stream().anyMatch(ids::contains))
                        .collect(Collectors.toList()));
                call.json(reply);
            }
        });
        server.route("GET", "/cgi-bin/user/get", call -> {
            if (directory.checkToken(call)) {
                JSONObject user = directory.user(call.param("userid"));
                if (user == null) {
                    ChatDirectory.error(call, 60111, "userid not found");
                } else {
                    JSONObject reply = ChatDirectory.ok();
                    reply.putAll(user);
                    call.json(reply);
                }
            }
        });
    }

    /** The department and, if asked, every department below it. */
    private static Set<Integer> below(List<JSONObject> all, int id, boolean children) {
        Set<Integer> ids = new HashSet<>();
        ids.add(id);
        for (boolean grew = children; grew; ) {
            grew = all.stream().filter(d -> ids.contains(d.getInteger("parentid"))).map(d -> ids.add(d.getInteger("id")))
                    .reduce(false, Boolean::logicalOr);
        }
        return ids;
    }
}
