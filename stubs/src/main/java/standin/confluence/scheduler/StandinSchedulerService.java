/* Stand-in wiki host (not the real wiki server): the scheduler. Jobs run on their cron schedule (Quartz's
   CronExpression) from a timer thread, and the host's "run now" runs one at once. */
package standin.confluence.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import javax.annotation.PreDestroy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Component
public class StandinSchedulerService implements SchedulerService {
    private static final Logger LOG = LoggerFactory.getLogger(StandinSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs live only in this map, so every schedule is lost when the host stops, unlike the real
     * scheduler, which keeps cluster-wide jobs in its database and reloads them on start.
     */
    private final Map<JobId, Job> jobs = new LinkedHashMap<>();
    private ScheduledExecutorService timer;

    /** A scheduled job: its config, its parsed cron and its next run. */
    public static final class Job implements JobDetails {
        private final JobId jobId;
        private final JobConfig config;
        private final CronExpression cron;
        private volatile Date nextRunTime;
        private final SchedulerService scheduler;

        Job(JobId jobId, JobConfig config, CronExpression cron, SchedulerService scheduler) {
            this.jobId = jobId;
            this.config = config;
            this.cron = cron;
            this.scheduler = scheduler;
            this.nextRunTime = cron.getNextValidTimeAfter(new Date());
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobRunnerKey getJobRunnerKey() {
            return config.getJobRunnerKey();
        }

        public JobConfig getJobConfig() {
            return config;
        }

        public String getCronExpression() {
            return config.getSchedule().getCronExpression();
        }

        @Override
        public Date getNextRunTime() {
            return nextRunTime;
        }

        @Override
        public boolean isRunnable() {
            return scheduler.getRegisteredJobRunnerKeys().contains(config.getJobRunnerKey());
        }

        @Override
        public String toString() {
            return jobId + " (" + config.getJobRunnerKey() + ", " + getCronExpression() + ", next " + nextRunTime + ")";
        }
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public Set<JobRunnerKey> getRegisteredJobRunnerKeys() {
        return new LinkedHashSet<>(runners.keySet());
    }

    @Override
    public synchronized Set<JobRunnerKey> getJobRunnerKeysForAllScheduledJobs() {
        Set<JobRunnerKey> keys = new LinkedHashSet<>();
        jobs.values().forEach(job -> keys.add(job.getJobRunnerKey()));
        return keys;
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (jobConfig.getSchedule() == null) {
            throw new SchedulerServiceException("no schedule for job " + jobId);
        }
        CronExpression cron;
        try {
            cron = new CronExpression(jobConfig.getSchedule().getCronExpression());
        } catch (ParseException e) {
            throw new SchedulerServiceException("invalid cron expression for job " + jobId + ": " + e.getMessage(), e);
        }
        jobs.put(jobId, new Job(jobId, jobConfig, cron, this));
        startTimer();
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        jobs.remove(jobId);
    }

    @Override
    public synchronized JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public synchronized List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        List<JobDetails> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.getJobRunnerKey().equals(jobRunnerKey)) {
                list.add(job);
            }
        }
        return list;
    }

    /** All scheduled jobs, in the order they were scheduled. */
    public synchronized List<Job> getJobs() {
        return new ArrayList<>(jobs.values());
    }

    /**
     * The host's "run now": runs the job at once on the calling thread; its schedule stays as it is.
     * Null when there is no such job; an exception when no runner is registered for it.
     */
    public JobRunnerResponse runNow(JobId jobId) {
        Job job;
        synchronized (this) {
            job = jobs.get(jobId);
        }
        return job == null ? null : run(job);
    }

    private JobRunnerResponse run(Job job) {
        JobRunner runner = runners.get(job.getJobRunnerKey());
        if (runner == null) {
            throw new IllegalStateException("no job runner registered for " + job.getJobRunnerKey());
        }
        Date start = new Date();
        LOG.info("running job {}", job.getJobId());
        return runner.runJob(new JobRunnerRequest() {
            @Override
            public Date getStartTime() {
                return start;
            }

            @Override
            public JobId getJobId() {
                return job.getJobId();
            }

            @Override
            public JobConfig getJobConfig() {
                return job.getJobConfig();
            }
        });
    }

    private synchronized void startTimer() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-scheduler");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(this::runDueJobs, 1, 1, TimeUnit.SECONDS);
        }
    }

    /** Runs each job whose next run time has come and moves it on to its next time. */
    void runDueJobs() {
        Date now = new Date();
        for (Job job : getJobs()) {
            Date next = job.nextRunTime;
            if (next != null && !next.after(now) && runners.containsKey(job.getJobRunnerKey())) {
                job.nextRunTime = job.cron.getNextValidTimeAfter(now);
                try {
                    run(job);
                } catch (RuntimeException e) {
                    LOG.error("job " + job.getJobId() + " failed", e);
                }
            }
        }
    }

    @PreDestroy
    public synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }
}
