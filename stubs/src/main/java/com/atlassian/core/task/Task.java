/* Stand-in for the host's API (task of the host's queued task manager): only the members the plug-ins call. */
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
