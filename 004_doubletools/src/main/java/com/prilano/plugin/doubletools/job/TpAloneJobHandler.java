/*
 * Declares the handler key and the fixed job key of the polling job that manages the per-issue
 * sync jobs.
 */
package com.prilano.plugin.doubletools.job;

import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;

public interface TpAloneJobHandler extends JobHandler {

    JobHandlerKey JOB_HANDLER_KEY = JobHandlerKey.of(TpAloneJobHandler.class.getName());

    String JOB_KEY_PREFIX = "AdAloneJob for id=";
}
