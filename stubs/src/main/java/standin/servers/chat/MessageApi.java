package standin.servers.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the chat service's message/send: the JSON body must be well-formed (checked strictly) and name the
 * app's agentid; the message is recorded in the {@link ChatOutbox}, and recipients not in the directory come back
 * as invaliduser. GET /standin/sent lists what was sent.
 */
public class MessageApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        ChatDirectory directory = server.state(ChatDirectory.class);
        ChatOutbox outbox = server.state(ChatOutbox.class);
        server.route("POST", "/cgi-bin/message/send", call -> {
            if (!directory.checkToken(call)) {
                return;
            }
            try {
                new ObjectMapper().readTree(call.body());
            } catch (Exception e) {
                ChatDirectory.error(call, 47001, "data format error");
                return;
            }
            JSONObject message = JSON.parseObject(call.body());
            if (!directory.data.getString("agentid").equals(message.getString("agentid"))) {
                ChatDirectory.error(call, 40056, "invalid agentid");
                return;
            }
            outbox.add(message);
            JSONObject reply = ChatDirectory.ok();
            reply.put("invaliduser", Arrays.stream(String.valueOf(message.getString("touser")).split("\\|"))
                    .filter(id -> directory.user(id) == null).collect(Collectors.joining("|")));
            call.json(reply);
        });
        server.route("GET", "/standin/sent", call -> call.json(outbox.sent()));
    }
}
