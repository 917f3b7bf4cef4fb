/* Stand-in tracker host (not the real product): logging levels are not changed by plug-ins; the calls are logged. */
package standin.jira.config;

import com.atlassian.jira.cluster.logging.LoggingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JiraLoggingManager implements LoggingManager {
    private static final Logger log = LoggerFactory.getLogger(JiraLoggingManager.class);

    @Override
    public void setLogLevel(String loggerName, String levelName) {
        log.info("log level {} asked for logger {} (the stand-in host keeps its own levels)", levelName, loggerName);
    }

    @Override
    public void enableProfiling() {
        log.info("profiling asked for (the stand-in host does not profile)");
    }
}
