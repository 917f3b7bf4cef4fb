/* Stand-in tracker host (not the real product): admin REST of the compat scheduler: list its jobs and run one now. */
package standin.jira.rest;

import standin.host.HostContext;
import standin.jira.scheduler.CompatScheduler;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** {@code GET compat/jobs} lists the scheduled jobs; {@code POST compat/jobs/run?key=<job key>} runs one now. */
@Path("compat/jobs")
@Produces(MediaType.APPLICATION_JSON)
public class CompatJobResource {

    @GET
    public List<Map<String, Object>> jobs() {
        return HostContext.getBean(CompatScheduler.class).jobs().stream().map(j -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("key", j.getJobKey());
            map.put("handler", j.getJobHandlerKey().toString());
            map.put("intervalMillis", j.getInterval());
            return map;
        }).collect(Collectors.toList());
    }

    @POST
    @Path("run")
    public Response run(@QueryParam("key") String key) {
        if (!HostContext.getBean(CompatScheduler.class).runNow(key)) {
            return Response.status(Response.Status.NOT_FOUND).entity(Collections.singletonMap("error", "No job (or handler) for '" + key + "'")).build();
        }
        return Response.ok(Collections.singletonMap("ran", key)).build();
    }
}
