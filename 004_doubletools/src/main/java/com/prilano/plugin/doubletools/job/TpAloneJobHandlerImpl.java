/*
 * Runs as the minute-by-minute polling job: it asks the record service which issues need syncing
 * and which should stop, then schedules or unschedules one per-issue sync job for each. Job keys
 * are built from SynJobHandler.JOB_KEY_PREFIX plus the issue id, the same form SynJobHandlerImpl
 * parses and later stops. The repeat list is handled in full before the stop list is read.
 */
package com.prilano.plugin.doubletools.job;

import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.atlassian.scheduler.compat.JobInfo;
import com.prilano.plugin.doubletools.ao.entity.IssueStatusRecord;
import com.prilano.plugin.doubletools.ao.service.IssueStatusRecordService;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TpAloneJobHandlerImpl implements TpAloneJobHandler {
    private static final Logger log = LoggerFactory.getLogger(TpAloneJobHandlerImpl.class);

    private final CompatibilityPluginScheduler compatibilityPluginScheduler;
    private final IssueStatusRecordService issueStatusRecordService;
    private final SynJobScheduler synJobScheduler;

    @Override
    public void execute(JobInfo jobInfo) {
        List<IssueStatusRecord> needRepeat = issueStatusRecordService.getNeedRepeat();
        if (needRepeat.size() > 0) {
            // Records are handled concurrently in no set order; each one touches only its own job
            // key.
            needRepeat.parallelStream().forEach(
                    issueStatusRecord -> {
                        String jobKeyPrefix = SynJobHandler.JOB_KEY_PREFIX + issueStatusRecord.getIssueId();
                        JobInfo jobInfo1 = compatibilityPluginScheduler.getJobInfo(jobKeyPrefix);
                        // Schedules only when no job exists for the issue, so an existing job
                        // keeps its timing; a new one first runs one minute from now and then
                        // repeats every 2 minutes.
                        if (jobInfo1 == null) {
                            synJobScheduler.reschedule(SynJobHandler.JOB_HANDLER_KEY, jobKeyPrefix, LocalDateTimeToUdate(1), 2);
                        }
                    }
            );
        }

        List<IssueStatusRecord> needStop = issueStatusRecordService.getNeedStop();
        if (needStop.size() > 0) {
            needStop.parallelStream().forEach(
                    issueStatusRecord -> {
                        String jobKeyPrefix = SynJobHandler.JOB_KEY_PREFIX + issueStatusRecord.getIssueId();
                        JobInfo jobInfo1 = compatibilityPluginScheduler.getJobInfo(jobKeyPrefix);
                        // Issues that have no scheduled job are skipped.
                        if (jobInfo1 != null) {
                            synJobScheduler.stop(jobKeyPrefix);
                        }
                    }
            );
        }
    }

    /**
     * Returns the moment min minutes from now, read in the JVM's default zone; for min 1 at 10:00
     * local time it gives the Date for 10:01.
     */
    public Date LocalDateTimeToUdate(long min) {
        LocalDateTime localDateTime = LocalDateTime.now().plusMinutes(min);
        // LocalDateTime转换成Date
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        Date date = Date.from(instant);
        return date;
    }

    @ConstructorProperties({"compatibilityPluginScheduler", "issueStatusRecordService", "synJobScheduler"})
    public TpAloneJobHandlerImpl(CompatibilityPluginScheduler compatibilityPluginScheduler, IssueStatusRecordService issueStatusRecordService, SynJobScheduler synJobScheduler) {
        this.compatibilityPluginScheduler = compatibilityPluginScheduler;
        this.issueStatusRecordService = issueStatusRecordService;
        this.synJobScheduler = synJobScheduler;
    }
}
