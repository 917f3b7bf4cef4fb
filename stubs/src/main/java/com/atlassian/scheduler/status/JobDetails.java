/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Date;

public interface JobDetails {
    JobId getJobId();

    JobRunnerKey getJobRunnerKey();

    Date getNextRunTime();

    /** Whether a runner is registered for the job. */
    boolean isRunnable();
}
