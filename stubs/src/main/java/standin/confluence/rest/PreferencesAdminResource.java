/* Stand-in wiki host (not the real wiki server): admin REST for a user's time zone and locale. */
package standin.confluence.rest;

import com.atlassian.confluence.user.ConfluenceUserPreferences;
import standin.common.StandinUser;
import standin.common.UserStore;
import standin.confluence.users.StandinUserPreferences;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

@Path("preferences")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PreferencesAdminResource {
    private final StandinUserPreferences preferences;
    private final UserStore users;

    public PreferencesAdminResource(StandinUserPreferences preferences, UserStore users) {
        this.preferences = preferences;
        this.users = users;
    }

    /** Body: {"timeZone": "Asia/Shanghai", "locale": "zh_CN"} (either may be left out). */
    @PUT
    @Path("{userName}")
    public Map<String, Object> set(@PathParam("userName") String userName, Map<String, Object> body) {
        WikiAdmin.requireAdmin();
        StandinUser user = users.get(userName);
        if (user == null) {
            throw WikiAdmin.fail(Response.Status.NOT_FOUND, "no user " + userName);
        }
        String timeZone = WikiAdmin.text(body, "timeZone", false);
        if (timeZone != null && !TimeZone.getTimeZone(timeZone).getID().equals(timeZone)) {
            throw WikiAdmin.fail(Response.Status.BAD_REQUEST, "unknown time zone " + timeZone);
        }
        preferences.setPreferences(user.getKey(), timeZone, WikiAdmin.text(body, "locale", false));
        ConfluenceUserPreferences prefs = new ConfluenceUserPreferences(preferences.getPropertySet(user.getKey()));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("user", user.getName());
        map.put("timeZone", prefs.getTimeZone().getID());
        map.put("locale", prefs.getLocale() == null ? null : prefs.getLocale().toString());
        return map;
    }
}
