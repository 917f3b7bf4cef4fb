package standin.servers.tracker;

import java.util.Collections;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the companion plug-in's licence check: there is no valid licence, ever.
 */
public class LicenseApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        server.route("GET", PluginStore.PLUGIN + "/license/hasValidLicense",
                call -> call.json(PluginStore.values(Collections.singletonMap("hasValidLicense", false))));
    }
}
