/* Stand-in wiki host (not the real wiki server): admin REST of the scheduler: the scheduled jobs and "run now". */
package standin.confluence.rest;

import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import standin.confluence.scheduler.StandinSchedulerService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Path("scheduler")
@Produces(MediaType.APPLICATION_JSON)
public class SchedulerAdminResource {
    private final StandinSchedulerService scheduler;

    public SchedulerAdminResource(StandinSchedulerService scheduler) {
        this.scheduler = scheduler;
    }

    @GET
    @Path("jobs")
    public List<Map<String, Object>> jobs() {
        WikiAdmin.requireAdmin();
        return scheduler.getJobs().stream().map(job -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("jobId", job.getJobId().toString());
            map.put("jobRunnerKey", job.getJobRunnerKey().toString());
            map.put("cron", job.getCronExpression());
            map.put("nextRunTime", job.getNextRunTime());
            map.put("runnable", job.isRunnable());
            return map;
        }).collect(Collectors.toList());
    }

    /** Runs the job now, on this request's thread. */
    @POST
    @Path("jobs/{jobId}/run")
    public Map<String, Object> run(@PathParam("jobId") String jobId) {
        WikiAdmin.requireAdmin();
        JobRunnerResponse response;
        try {
            response = scheduler.runNow(JobId.of(jobId));
        } catch (IllegalStateException e) {
            throw WikiAdmin.fail(Response.Status.CONFLICT, e.getMessage());
        }
        if (response == null) {
            throw WikiAdmin.fail(Response.Status.NOT_FOUND, "no job " + jobId);
        }
        return Collections.singletonMap("result", response.getMessage());
    }
}
