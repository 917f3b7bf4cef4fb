/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.scheduler.compat;

import java.util.Date;

public interface CompatibilityPluginScheduler {
    void registerJobHandler(JobHandlerKey jobHandlerKey, JobHandler jobHandler);

    void unregisterJobHandler(JobHandlerKey jobHandlerKey);

    /** Runs the handler's job from the first run time on, every interval milliseconds; replaces a job of the same key. */
    void scheduleClusteredJob(String jobKey, JobHandlerKey jobHandlerKey, Date firstRunTime, long intervalInMillis);

    void unscheduleClusteredJob(String jobKey);

    /** The job of the key, or null if none is scheduled. */
    JobInfo getJobInfo(String jobKey);
}
