/* Stand-in wiki host (not the real wiki server): admin REST for inline tasks with assignee and due date. */
package standin.confluence.rest;

import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import standin.common.StandinUser;
import standin.common.UserStore;
import standin.confluence.tasks.StandinInlineTaskService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Path("tasks")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TaskAdminResource {
    private final StandinInlineTaskService taskService;
    private final UserStore users;

    public TaskAdminResource(StandinInlineTaskService taskService, UserStore users) {
        this.taskService = taskService;
        this.users = users;
    }

    @GET
    public List<Map<String, Object>> list() {
        WikiAdmin.requireAdmin();
        return taskService.getTasks().stream().map(WikiAdmin::task).collect(Collectors.toList());
    }

    /**
     * Body: {"pageId": 65537, "assignee": "alice", "dueDate": "2025-01-31", "body": "Send the report",
     * "status": "UNCHECKED"}; the body is storage format (a mention of the assignee is added when it has none).
     */
    @POST
    public Response create(Map<String, Object> body) {
        StandinUser creator = WikiAdmin.requireAdmin();
        Task task = new Task();
        try {
            task.setContentId(Long.parseLong(WikiAdmin.text(body, "pageId", true)));
        } catch (NumberFormatException e) {
            throw WikiAdmin.fail(Response.Status.BAD_REQUEST, "\"pageId\" must be a number");
        }
        String text = WikiAdmin.text(body, "body", true);
        String assigneeName = WikiAdmin.text(body, "assignee", false);
        if (assigneeName != null) {
            StandinUser assignee = users.get(assigneeName);
            if (assignee == null) {
                throw WikiAdmin.fail(Response.Status.BAD_REQUEST, "no user " + assigneeName);
            }
            task.setAssignee(assignee.getKey());
            if (!text.contains("ri:user")) {
                text = "<ac:link><ri:user ri:userkey=\"" + assignee.getKey() + "\" /></ac:link> " + text;
            }
        }
        task.setBody(text);
        String dueDate = WikiAdmin.text(body, "dueDate", false);
        if (dueDate != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                format.setLenient(false);
                task.setDueDate(format.parse(dueDate));
            } catch (ParseException e) {
                throw WikiAdmin.fail(Response.Status.BAD_REQUEST, "\"dueDate\" must be yyyy-MM-dd");
            }
        }
        String status = WikiAdmin.text(body, "status", false);
        if (status != null) {
            try {
                task.setStatus(TaskStatus.valueOf(status));
            } catch (IllegalArgumentException e) {
                throw WikiAdmin.fail(Response.Status.BAD_REQUEST, "\"status\" must be CHECKED or UNCHECKED");
            }
        }
        task.setCreator(creator.getKey());
        try {
            taskService.addTask(task);
        } catch (IllegalArgumentException e) {
            throw WikiAdmin.fail(Response.Status.NOT_FOUND, e.getMessage());
        }
        return Response.status(Response.Status.CREATED).entity(WikiAdmin.task(task)).build();
    }
}
