package standin.servers.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat service's delivery: every message the app sends is recorded here, in order.
 */
public class ChatOutbox {

    public final List<JSONObject> sent = new ArrayList<>();

    public synchronized void add(JSONObject message) {
        sent.add(message);
    }

    public synchronized List<JSONObject> sent() {
        return new ArrayList<>(sent);
    }
}
