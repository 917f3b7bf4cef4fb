/* Stand-in tracker host (not the real product): the compat plug-in scheduler: handlers by key, repeating jobs by interval on a timer, and "run now". */
package standin.jira.scheduler;

import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;
import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;
import com.atlassian.scheduler.compat.JobInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import javax.annotation.PreDestroy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Jobs by key; scheduling a key again replaces its job. A due job whose handler is not registered is skipped. */
@Component
public class CompatScheduler implements CompatibilityPluginScheduler {
    private static final Logger log = LoggerFactory.getLogger(CompatScheduler.class);

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "compat-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<JobHandlerKey, JobHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Jobs live only in this map and on the timer, so they are lost when the host stops, while the
     * tracker's scheduler keeps clustered jobs stored across restarts.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobHandler(JobHandlerKey jobHandlerKey, JobHandler jobHandler) {
        handlers.put(jobHandlerKey, jobHandler);
    }

    @Override
    public void unregisterJobHandler(JobHandlerKey jobHandlerKey) {
        handlers.remove(jobHandlerKey);
    }

    @Override
    public synchronized void scheduleClusteredJob(String jobKey, JobHandlerKey jobHandlerKey, Date firstRunTime, long intervalInMillis) {
        Job job = new Job(jobKey, jobHandlerKey, intervalInMillis);
        Job old = jobs.put(jobKey, job);
        if (old != null) {
            old.future.cancel(false);
        }
        long delay = Math.max(0, firstRunTime.getTime() - System.currentTimeMillis());
        job.future = timer.scheduleAtFixedRate(() -> run(job), delay, intervalInMillis, TimeUnit.MILLISECONDS);
        log.info("job '{}' of {} scheduled from {} every {} ms", jobKey, jobHandlerKey, firstRunTime, intervalInMillis);
    }

    @Override
    public synchronized void unscheduleClusteredJob(String jobKey) {
        Job job = jobs.remove(jobKey);
        if (job != null) {
            job.future.cancel(false);
            log.info("job '{}' unscheduled", jobKey);
        }
    }

    @Override
    public JobInfo getJobInfo(String jobKey) {
        return jobs.get(jobKey);
    }

    public List<Job> jobs() {
        return new ArrayList<>(jobs.values());
    }

    /** Runs the job now, in the caller's thread; false if there is no such job or handler. */
    public boolean runNow(String jobKey) {
        Job job = jobs.get(jobKey);
        return job != null && run(job);
    }

    private boolean run(Job job) {
        JobHandler handler = handlers.get(job.handlerKey);
        if (handler == null) {
            log.warn("job '{}' due, but no handler {} is registered", job.key, job.handlerKey);
            return false;
        }
        try {
            handler.execute(job);
        } catch (RuntimeException e) {
            log.error("job '" + job.key + "' failed", e);
        }
        return true;
    }

    @PreDestroy
    public void stop() {
        timer.shutdownNow();
    }

    /** A scheduled job. */
    public static class Job implements JobInfo {
        private final String key;
        private final JobHandlerKey handlerKey;
        private final long interval;
        private ScheduledFuture<?> future;

        Job(String key, JobHandlerKey handlerKey, long interval) {
            this.key = key;
            this.handlerKey = handlerKey;
            this.interval = interval;
        }

        @Override
        public String getJobKey() {
            return key;
        }

        @Override
        public JobHandlerKey getJobHandlerKey() {
            return handlerKey;
        }

        public long getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
