/*
 * Delegates to the compatibility plugin scheduler and converts the minute interval to
 * milliseconds.
 */
package com.prilano.plugin.doubletools.job;

import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.atlassian.scheduler.compat.JobHandlerKey;

import java.util.Date;

public class SynJobSchedulerImpl implements SynJobScheduler {

    private final CompatibilityPluginScheduler compatibilityPluginScheduler;

    public SynJobSchedulerImpl(CompatibilityPluginScheduler compatibilityPluginScheduler) {
        this.compatibilityPluginScheduler = compatibilityPluginScheduler;
    }

    @Override
    public void reschedule(JobHandlerKey jobHandlerKey, String JOB_KEY_PREFIX, Date date, int min) {
        // The second argument is used as the complete job key; for min 2 the repeat interval is 2
        // * 60 * 1000 = 120000 ms.
        compatibilityPluginScheduler.scheduleClusteredJob(JOB_KEY_PREFIX, jobHandlerKey, date, min * 60 * 1000L);

    }


    @Override
    public void stop(String jobKeyPrefix){
        // Removes the job whose key equals the argument exactly.
        compatibilityPluginScheduler.unscheduleClusteredJob(jobKeyPrefix);
    }


}
