package standin.servers.tracker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the companion plug-in's REST that keeps the chat departments and users synced from the chat app:
 * posts add or update by id, reads list what is kept.
 */
public class WeChatDirectoryApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        PluginStore store = server.state(PluginStore.class);
        server.route("POST", PluginStore.PLUGIN + "/wechatdepartment/allAddOrUpdate", call -> {
            synchronized (store) {
                for (JSONObject dept : JSON.parseArray(call.body(), JSONObject.class)) {
                    store.departments.put(dept.getInteger("id"), dept);
                }
            }
            call.json(PluginStore.values(store.departmentList().size()));
        });
        server.route("GET", PluginStore.PLUGIN + "/wechatdepartment/getAllWeChatDepartment",
                call -> call.json(PluginStore.values(store.departmentList())));
        server.route("POST", PluginStore.PLUGIN + "/wechatuser/createOrupdate", call -> {
            synchronized (store) {
                for (JSONObject user : JSON.parseArray(call.body(), JSONObject.class)) {
                    store.weChatUsers.put(user.getString("weChatUserId"), user);
                }
            }
            call.json(PluginStore.values(store.weChatUserList().size()));
        });
        server.route("GET", PluginStore.PLUGIN + "/wechatuser/getAllWeChatUser",
                call -> call.json(PluginStore.values(store.weChatUserList())));
    }
}
