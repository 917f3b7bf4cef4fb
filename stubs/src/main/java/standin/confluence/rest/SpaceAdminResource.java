/* Stand-in wiki host (not the real wiki server): admin REST for spaces: list, create, delete (which publishes
   the space-removed event). */
package standin.confluence.rest;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventPublisher;
import standin.common.StandinUser;
import standin.confluence.content.StandinSpaceManager;
import standin.confluence.core.CoreConfluenceUser;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Path("spaces")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SpaceAdminResource {
    private final StandinSpaceManager spaceManager;
    private final EventPublisher eventPublisher;

    public SpaceAdminResource(StandinSpaceManager spaceManager, EventPublisher eventPublisher) {
        this.spaceManager = spaceManager;
        this.eventPublisher = eventPublisher;
    }

    @GET
    public List<Map<String, Object>> list() {
        WikiAdmin.requireAdmin();
        return spaceManager.getAllSpaces().stream().map(WikiAdmin::space).collect(Collectors.toList());
    }

    /** Body: {"key": "DEV", "name": "Development"}; the logged-in user is the creator. */
    @POST
    public Response create(Map<String, Object> body) {
        StandinUser user = WikiAdmin.requireAdmin();
        String key = WikiAdmin.text(body, "key", true);
        if (spaceManager.getSpace(key) != null) {
            throw WikiAdmin.fail(Response.Status.CONFLICT, "a space with key " + key + " exists");
        }
        String name = WikiAdmin.text(body, "name", false);
        Space space = spaceManager.createSpace(key, name == null ? key : name, null, CoreConfluenceUser.of(user));
        return Response.status(Response.Status.CREATED).entity(WikiAdmin.space(space)).build();
    }

    @DELETE
    @Path("{key}")
    public Response delete(@PathParam("key") String key) {
        WikiAdmin.requireAdmin();
        Space space = spaceManager.removeSpace(key);
        if (space == null) {
            throw WikiAdmin.fail(Response.Status.NOT_FOUND, "no space " + key);
        }
        eventPublisher.publish(new SpaceRemoveEvent(space));
        return Response.noContent().build();
    }
}
