/* Stand-in for the host's API (the host's task manager with named queues, e.g. "mail"): only the members the plug-ins call. */
package com.atlassian.core.task;

public interface MultiQueueTaskManager {
    TaskQueue getTaskQueue(String queueName);

    void addTask(String queueName, Task task);
}
