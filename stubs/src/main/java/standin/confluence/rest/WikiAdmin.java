/* Stand-in wiki host (not the real wiki server): shared pieces of the wiki admin REST. */
package standin.confluence.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.spaces.Space;
import standin.common.StandinUser;
import standin.common.UserStore;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class WikiAdmin {
    private WikiAdmin() {
    }

    /** The logged-in user, who must be a wiki administrator. */
    static StandinUser requireAdmin() {
        StandinUser user = UserStore.current();
        if (user == null || !user.getGroups().contains("confluence-administrators")) {
            throw fail(Response.Status.FORBIDDEN, "only administrators may use the host's admin REST");
        }
        return user;
    }

    static WebApplicationException fail(Response.Status status, String message) {
        return new WebApplicationException(Response.status(status).type("application/json")
                .entity(Collections.singletonMap("error", message)).build());
    }

    static String text(Map<String, Object> body, String name, boolean required) {
        Object value = body == null ? null : body.get(name);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            if (required) {
                throw fail(Response.Status.BAD_REQUEST, "\"" + name + "\" is required");
            }
            return null;
        }
        return String.valueOf(value);
    }

    static Map<String, Object> space(Space space) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", space.getId());
        map.put("key", space.getKey());
        map.put("name", space.getName());
        map.put("homePageId", space.getHomePage() == null ? null : space.getHomePage().getId());
        return map;
    }

    static Map<String, Object> page(Page page) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", page.getId());
        map.put("spaceKey", page.getSpaceKey());
        map.put("title", page.getTitle());
        map.put("body", page.getBodyAsString());
        map.put("creator", page.getCreator() == null ? null : page.getCreator().getName());
        return map;
    }

    static Map<String, Object> task(Task task) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", task.getId());
        map.put("pageId", task.getContentId());
        map.put("assignee", task.getAssignee());
        map.put("dueDate", task.getDueDate() == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(task.getDueDate()));
        map.put("body", task.getBody());
        map.put("status", task.getStatus().name());
        return map;
    }
}
