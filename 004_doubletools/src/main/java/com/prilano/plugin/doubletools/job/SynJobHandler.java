/*
 * Declares the handler key and the job key prefix for per-issue sync jobs; the issue id is
 * appended directly after the prefix.
 */
package com.prilano.plugin.doubletools.job;

import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;

public interface SynJobHandler extends JobHandler {

    JobHandlerKey JOB_HANDLER_KEY = JobHandlerKey.of(SynJobHandler.class.getName());

    String JOB_KEY_PREFIX = "Job for id tpjk =";
}
