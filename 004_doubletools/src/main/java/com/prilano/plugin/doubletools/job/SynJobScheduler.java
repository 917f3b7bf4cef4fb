/*
 * Schedules and unschedules clustered jobs by job key, with repeat intervals given in minutes.
 */
package com.prilano.plugin.doubletools.job;

import com.atlassian.scheduler.compat.JobHandlerKey;

import java.util.Date;

public interface SynJobScheduler {

    void reschedule(JobHandlerKey jobHandlerKey, String JOB_KEY_PREFIX, Date date, int min);

    void stop(String jobKeyPrefix);
}
