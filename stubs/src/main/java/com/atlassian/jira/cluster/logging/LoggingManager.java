/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.cluster.logging;

public interface LoggingManager {
    void setLogLevel(String loggerName, String levelName);

    void enableProfiling();
}
