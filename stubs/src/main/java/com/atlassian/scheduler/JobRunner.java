/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
