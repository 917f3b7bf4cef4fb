/* Stand-in tracker host (not the real product): admin REST to set up the tracker's data and look at issues, under /rest/standin/1.0/tracker/. */
package standin.jira.rest;

import com.atlassian.jira.issue.link.RemoteIssueLink;
import standin.host.HostContext;
import standin.jira.config.JiraConstant;
import standin.jira.config.JiraIssueTypes;
import standin.jira.config.JiraPriorities;
import standin.jira.field.JiraCustomField;
import standin.jira.field.JiraCustomFields;
import standin.jira.issue.JiraIssue;
import standin.jira.issue.JiraIssues;
import standin.jira.issue.JiraRemoteIssueLinks;
import standin.jira.project.JiraProject;
import standin.jira.project.JiraProjectManager;
import standin.jira.workflow.JiraWorkflows;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@code POST projects {key, name, lead, issueTypes:[..]}}, {@code POST issuetypes|priorities|statuses {name}},
 * {@code POST workflow/actions {from, name, to}}, {@code POST customfields {name, type, options:[..]}} (type text,
 * textarea, select or datetime), {@code GET projects|workflow|customfields|issues}, {@code GET issues/{id or key}}.
 */
@Path("tracker")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TrackerAdminResource {
    private static final List<String> FIELD_TYPES = java.util.Arrays.asList("text", "textarea", "select", "datetime");

    @POST
    @Path("projects")
    public Response createProject(Map<String, Object> body) {
        String key = (String) body.get("key");
        String lead = (String) body.get("lead");
        if (key == null || lead == null || HostContext.getBean(standin.common.UserStore.class).get(lead) == null) {
            return error("A project needs a key and an existing lead user.");
        }
        JiraIssueTypes issueTypes = HostContext.getBean(JiraIssueTypes.class);
        List<String> typeIds = new ArrayList<>();
        for (Object type : list(body.get("issueTypes"))) {
            typeIds.add(issueTypes.add(String.valueOf(type)).getId());
        }
        try {
            JiraProject project = HostContext.getBean(JiraProjectManager.class).add(key, (String) body.getOrDefault("name", key),
                    lead, (String) body.get("description"), (String) body.get("url"), typeIds);
            return Response.ok(project(project)).build();
        } catch (IllegalArgumentException e) {
            return error(e.getMessage());
        }
    }

    @GET
    @Path("projects")
    public List<Map<String, Object>> projects() {
        return HostContext.getBean(JiraProjectManager.class).getProjectObjects().stream().map(p -> project((JiraProject) p))
                .collect(Collectors.toList());
    }

    @POST
    @Path("issuetypes")
    public Response createIssueType(Map<String, Object> body) {
        return constant(body, name -> HostContext.getBean(JiraIssueTypes.class).add(name));
    }

    @POST
    @Path("priorities")
    public Response createPriority(Map<String, Object> body) {
        return constant(body, name -> HostContext.getBean(JiraPriorities.class).add(name));
    }

    @POST
    @Path("statuses")
    public Response createStatus(Map<String, Object> body) {
        return constant(body, name -> HostContext.getBean(JiraWorkflows.class).addStatus(name));
    }

    @POST
    @Path("workflow/actions")
    public Response createAction(Map<String, Object> body) {
        try {
            JiraWorkflows.Action action = HostContext.getBean(JiraWorkflows.class).addAction((String) body.get("from"),
                    (String) body.get("name"), (String) body.get("to"));
            return Response.ok(action(action)).build();
        } catch (IllegalArgumentException e) {
            return error(e.getMessage());
        }
    }

    @GET
    @Path("workflow")
    public Map<String, Object> workflow() {
        JiraWorkflows workflows = HostContext.getBean(JiraWorkflows.class);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("statuses", workflows.statuses().stream().map(JiraConstant::getName).collect(Collectors.toList()));
        map.put("actions", workflows.actions().stream().map(TrackerAdminResource::action).collect(Collectors.toList()));
        return map;
    }

    @POST
    @Path("customfields")
    public Response createCustomField(Map<String, Object> body) {
        String name = (String) body.get("name");
        String type = (String) body.getOrDefault("type", "text");
        if (name == null || !FIELD_TYPES.contains(type)) {
            return error("A custom field needs a name and a type out of " + FIELD_TYPES + ".");
        }
        List<String> options = list(body.get("options")).stream().map(String::valueOf).collect(Collectors.toList());
        JiraCustomField field = HostContext.getBean(JiraCustomFields.class).add(name, type, options);
        return Response.ok(field(field)).build();
    }

    @GET
    @Path("customfields")
    public List<Map<String, Object>> customFields() {
        return HostContext.getBean(JiraCustomFields.class).all().stream().map(TrackerAdminResource::field).collect(Collectors.toList());
    }

    @GET
    @Path("issues")
    public List<Map<String, Object>> issues() {
        return HostContext.getBean(JiraIssues.class).all().stream().map(TrackerAdminResource::issue).collect(Collectors.toList());
    }

    @GET
    @Path("issues/{idOrKey}")
    public Response issue(@PathParam("idOrKey") String idOrKey) {
        return HostContext.getBean(JiraIssues.class).all().stream()
                .filter(i -> i.getKey().equalsIgnoreCase(idOrKey) || String.valueOf(i.getId()).equals(idOrKey))
                .findFirst().map(i -> Response.ok(issue(i)).build())
                .orElse(Response.status(Response.Status.NOT_FOUND).entity(Collections.singletonMap("error", "No issue " + idOrKey)).build());
    }

    private static Response constant(Map<String, Object> body, java.util.function.Function<String, JiraConstant> add) {
        String name = (String) body.get("name");
        if (name == null || name.isEmpty()) {
            return error("A name is needed.");
        }
        JiraConstant c = add.apply(name);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", c.getId());
        map.put("name", c.getName());
        return Response.ok(map).build();
    }

    private static Response error(String message) {
        return Response.status(Response.Status.BAD_REQUEST).entity(Collections.singletonMap("error", message)).build();
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private static Map<String, Object> project(JiraProject p) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", p.getId());
        map.put("key", p.getKey());
        map.put("name", p.getName());
        map.put("lead", p.getLeadName());
        map.put("issueTypes", p.getIssueTypes().stream().map(t -> t.getName()).collect(Collectors.toList()));
        return map;
    }

    private static Map<String, Object> action(JiraWorkflows.Action a) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", a.getId());
        map.put("name", a.getName());
        map.put("from", a.getFrom().getName());
        map.put("to", a.getTo().getName());
        return map;
    }

    private static Map<String, Object> field(JiraCustomField f) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", f.getId());
        map.put("name", f.getFieldName());
        map.put("type", f.getType());
        map.put("options", f.getRootOptions().stream().map(o -> o.getValue()).collect(Collectors.toList()));
        return map;
    }

    private static Map<String, Object> issue(JiraIssue i) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", i.getId());
        map.put("key", i.getKey());
        map.put("project", i.getProjectObject() == null ? null : i.getProjectObject().getKey());
        map.put("issueType", str(i.getIssueType()));
        map.put("summary", i.getSummary());
        map.put("description", i.getDescription());
        map.put("status", str(i.getStatus()));
        map.put("priority", str(i.getPriority()));
        map.put("assignee", i.getAssignee() == null ? null : i.getAssignee().getName());
        map.put("reporter", i.getReporter() == null ? null : i.getReporter().getName());
        Map<String, Object> custom = new LinkedHashMap<>();
        for (JiraCustomField f : HostContext.getBean(JiraCustomFields.class).all()) {
            if (i.getCustomFieldValues().containsKey(f.getId())) {
                custom.put(f.getFieldName(), str(i.getCustomFieldValues().get(f.getId())));
            }
        }
        map.put("customFields", custom);
        List<Map<String, String>> links = new ArrayList<>();
        for (RemoteIssueLink l : HostContext.getBean(JiraRemoteIssueLinks.class).of(i.getId())) {
            Map<String, String> link = new LinkedHashMap<>();
            link.put("title", l.getTitle());
            link.put("url", l.getUrl());
            links.add(link);
        }
        map.put("remoteLinks", links);
        return map;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
