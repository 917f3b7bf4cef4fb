/* Stand-in for the host's API (one named queue of the host's task manager): only the members the plug-ins call. */
package com.atlassian.core.task;

import java.util.Collection;

public interface TaskQueue {
    /** The tasks waiting in this queue. */
    Collection<Task> getTasks();
}
