package standin.servers.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the chat service's group chats: appchat/create (owner and at least two known members) and
 * appchat/send to an existing chat, which is recorded in the {@link ChatOutbox}.
 */
public class AppChatApi implements LoopbackServer.Api {

    private final Map<String, JSONObject> chats = new ConcurrentHashMap<>();

    @Override
    public void register(LoopbackServer server) {
        ChatDirectory directory = server.state(ChatDirectory.class);
        ChatOutbox outbox = server.state(ChatOutbox.class);
        server.route("POST", "/cgi-bin/appchat/create", call -> {
            if (!directory.checkToken(call)) {
                return;
            }
            JSONObject chat = JSON.parseObject(call.body());
            List<String> members = chat.getJSONArray("userlist") == null ? null : chat.getJSONArray("userlist").toJavaList(String.class);
            // An owner is required here. The chat service makes the owner optional and picks one
            // from the user list when it is missing.
            if (members == null || members.size() < 2 || members.stream().anyMatch(id -> directory.user(id) == null)
                    || !members.contains(chat.getString("owner"))) {
                ChatDirectory.error(call, 86004, "invalid userlist or owner");
                return;
            }
            String chatId = chat.getString("chatid") != null ? chat.getString("chatid") : "wr" + UUID.randomUUID().toString().replace("-", "");
            chat.put("chatid", chatId);
            chats.put(chatId, chat);
            JSONObject reply = ChatDirectory.ok();
            reply.put("chatid", chatId);
            call.json(reply);
        });
        server.route("POST", "/cgi-bin/appchat/send", call -> {
            if (!directory.checkToken(call)) {
                return;
            }
            JSONObject message = JSON.parseObject(call.body());
            if (!chats.containsKey(String.valueOf(message.getString("chatid")))) {
                ChatDirectory.error(call, 86003, "chat not exist");
                return;
            }
            // Any message to a known chat is recorded without checking its msgtype or content,
            // which the chat service does check.
            outbox.add(message);
            call.json(ChatDirectory.ok());
        });
        server.route("GET", "/standin/chats", call -> call.json(chats.values()));
    }
}
