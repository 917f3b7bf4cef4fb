/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.scheduler.compat;

public interface JobHandler {
    void execute(JobInfo jobInfo);
}
