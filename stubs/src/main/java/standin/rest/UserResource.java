/* Stand-in host (not the real wiki or tracker server): admin REST for the host's users and groups. */
package standin.rest;

import standin.common.StandinUser;
import standin.common.UserStore;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@code GET users}, {@code GET users/current} (the logged-in user of the request; 404 when anonymous), {@code POST users} {"name","displayName","email","password","groups":[...]},
 * {@code GET groups}, {@code POST groups} {"name"}, {@code PUT groups/{group}/users/{name}}.
 */
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UserResource {
    private final UserStore users;

    public UserResource(UserStore users) {
        this.users = users;
    }

    @GET
    @Path("users")
    public List<Map<String, Object>> listUsers() {
        return users.all().stream().map(UserResource::json).collect(Collectors.toList());
    }

    @GET
    @Path("users/current")
    public Response currentUser() {
        StandinUser user = UserStore.current();
        return user == null ? Response.status(404).entity(error("anonymous")).build() : Response.ok(json(user)).build();
    }

    @POST
    @Path("users")
    @SuppressWarnings("unchecked")
    public Response createUser(Map<String, Object> body) {
        String name = (String) body.get("name");
        if (name == null || name.isEmpty()) {
            return Response.status(400).entity(error("name is required")).build();
        }
        if (users.get(name) != null) {
            return Response.status(409).entity(error("user exists: " + name)).build();
        }
        String password = (String) body.get("password");
        // A missing password becomes the user's own name here, and a missing email becomes a local
        // address made from the name. The tracker's own user REST requires an email address and
        // generates a random password when none is given.
        StandinUser user = users.add(name, (String) body.getOrDefault("displayName", name),
                (String) body.getOrDefault("email", name + "@localhost"), password == null ? name : password);
        Object groups = body.get("groups");
        if (groups instanceof List) {
            for (Object g : (List<Object>) groups) {
                users.addToGroup(user, String.valueOf(g));
            }
        }
        return Response.status(201).entity(json(user)).build();
    }

    @GET
    @Path("groups")
    public List<Map<String, Object>> listGroups() {
        return users.groups().stream().map(g -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", g);
            m.put("users", users.membersOf(g).stream().map(StandinUser::getName).collect(Collectors.toList()));
            return m;
        }).collect(Collectors.toList());
    }

    @POST
    @Path("groups")
    public Response createGroup(Map<String, Object> body) {
        String name = (String) body.get("name");
        if (name == null || name.isEmpty()) {
            return Response.status(400).entity(error("name is required")).build();
        }
        users.addGroup(name);
        return Response.status(201).entity(body).build();
    }

    @PUT
    @Path("groups/{group}/users/{name}")
    public Response addToGroup(@PathParam("group") String group, @PathParam("name") String name) {
        StandinUser user = users.get(name);
        if (user == null) {
            return Response.status(404).entity(error("no user " + name)).build();
        }
        users.addToGroup(user, group);
        return Response.ok(json(user)).build();
    }

    private static Map<String, Object> json(StandinUser u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", u.getName());
        m.put("key", u.getKey());
        m.put("displayName", u.getDisplayName());
        m.put("email", u.getEmail());
        m.put("active", u.isActive());
        m.put("groups", u.getGroups());
        return m;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }
}
