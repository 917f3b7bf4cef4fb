/* Stand-in wiki host (not the real wiki server): admin REST for pages with a storage-format body, and their
   watchers. */
package standin.confluence.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import standin.common.StandinUser;
import standin.confluence.content.StandinNotificationManager;
import standin.confluence.content.StandinPageManager;
import standin.confluence.content.StandinSpaceManager;
import standin.confluence.core.CoreConfluenceUser;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Path("pages")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PageAdminResource {
    private final StandinPageManager pageManager;
    private final StandinSpaceManager spaceManager;
    private final StandinNotificationManager notificationManager;

    public PageAdminResource(StandinPageManager pageManager, StandinSpaceManager spaceManager,
                             StandinNotificationManager notificationManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.notificationManager = notificationManager;
    }

    @GET
    public List<Map<String, Object>> list(@QueryParam("spaceKey") String spaceKey) {
        WikiAdmin.requireAdmin();
        List<Page> pages = spaceKey == null ? pageManager.getAllPages() : pageManager.getPages(spaceKey);
        return pages.stream().map(WikiAdmin::page).collect(Collectors.toList());
    }

    @GET
    @Path("{id}")
    public Map<String, Object> get(@PathParam("id") long id) {
        WikiAdmin.requireAdmin();
        return WikiAdmin.page(find(id));
    }

    /** Body: {"spaceKey": "DEV", "title": "Plan", "body": "<table>...</table>", "watchers": ["alice"]}. */
    @POST
    public Response create(Map<String, Object> body) {
        StandinUser user = WikiAdmin.requireAdmin();
        String spaceKey = WikiAdmin.text(body, "spaceKey", true);
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            throw WikiAdmin.fail(Response.Status.NOT_FOUND, "no space " + spaceKey);
        }
        Page page = pageManager.createPage(space, WikiAdmin.text(body, "title", true), WikiAdmin.text(body, "body", false),
                CoreConfluenceUser.of(user));
        watch(page, body);
        return Response.status(Response.Status.CREATED).entity(WikiAdmin.page(page)).build();
    }

    /** Body: any of "title", "body", "watchers" (added). */
    @PUT
    @Path("{id}")
    public Map<String, Object> update(@PathParam("id") long id, Map<String, Object> body) {
        StandinUser user = WikiAdmin.requireAdmin();
        Page page = find(id);
        if (body.containsKey("title")) {
            page.setTitle(WikiAdmin.text(body, "title", true));
        }
        if (body.containsKey("body")) {
            page.setBodyAsString(body.get("body") == null ? "" : String.valueOf(body.get("body")));
        }
        page.setLastModifier(CoreConfluenceUser.of(user));
        watch(page, body);
        return WikiAdmin.page(page);
    }

    private void watch(Page page, Map<String, Object> body) {
        Object watchers = body.get("watchers");
        if (watchers instanceof List) {
            for (Object name : (List<?>) watchers) {
                notificationManager.watchPage(page.getId(), String.valueOf(name));
            }
        }
    }

    private Page find(long id) {
        Page page = pageManager.getPage(id);
        if (page == null) {
            throw WikiAdmin.fail(Response.Status.NOT_FOUND, "no page " + id);
        }
        return page;
    }
}
