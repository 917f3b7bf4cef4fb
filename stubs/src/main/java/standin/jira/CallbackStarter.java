/* Stand-in tracker host (not the real product): starts the call-back stand-in beside the tracker when the setting standin.callback.port is given. */
package standin.jira;

import org.springframework.stereotype.Component;
import standin.callback.CallbackServer;
import standin.common.HostSettings;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import java.io.File;

/** With {@code -Dstandin.callback.port=N} the call-back stand-in listens on N and records to {@code <home>/callbacks}. */
@Component
public class CallbackStarter {
    private final HostSettings settings;
    private CallbackServer server;

    public CallbackStarter(HostSettings settings) {
        this.settings = settings;
    }

    @PostConstruct
    public void start() throws Exception {
        String port = System.getProperty("standin.callback.port");
        if (port != null) {
            server = CallbackServer.start(Integer.parseInt(port), new File(settings.getHome(), "callbacks"));
        }
    }

    @PreDestroy
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }
}
