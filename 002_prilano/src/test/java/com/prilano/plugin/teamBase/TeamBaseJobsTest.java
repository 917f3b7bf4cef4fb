/*
 * Tests the teams plug-in in an embedded tracker host, first through its REST resource under REST
 * (listing, saving, editing, deleting, pickers, who may operate a team, the admin page) and then
 * the rules those calls rest on. start adds five users, the groups devs and sales, and the
 * projects ALPHA led by lead and BETA led by admin, all shared by every test. Teams saved by one
 * test stay for the others, so the checks look for specific ids rather than exact totals, except
 * where a name filter narrows the list. call sends basic auth with the password equal to the user
 * name and fails the test on any status but 200.
 */
package com.prilano.plugin.teamBase;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.prilano.jira.plugin.common.error.DsdException;
import com.prilano.plugin.teamBase.ao.entity.ReportSettingEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamEntity;
import com.prilano.plugin.teamBase.util.DsdHelper;
import net.java.ao.DBParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.common.UserStore;
import standin.host.StandinHost;
import standin.jira.perm.StandinProjectRoleManager;
import standin.jira.project.JiraProjectManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The teams plug-in in the stand-in tracker host, over HTTP with basic auth, then the rules it rests on. */
public class TeamBaseJobsTest {
    /**
     * Ends with a slash so that each endpoint name is appended directly.
     */
    private static final String REST = "/rest/teamBase/1.0/wiseTeam/";
    private static StandinHost host;
    private static long projectA;
    private static long projectB;

    @BeforeClass
    public static void start() throws Exception {
        host = StandinHost.start("tracker", 0);
        UserStore users = host.getHostContext().getBean(UserStore.class);
        for (String name : new String[]{"lead", "bob", "carol", "out", "sam"}) {
            // The password equals the user name, which is what call sends in its basic auth.
            users.add(name, name.toUpperCase() + " User", name + "@localhost", name);
        }
        users.addToGroup(users.get("carol"), "devs");
        users.addToGroup(users.get("sam"), "sales");
        JiraProjectManager projects = host.getHostContext().getBean(JiraProjectManager.class);
        // lead leads ALPHA, so lead counts as a project lead in the editor tests; bob leads
        // nothing and holds no role.
        projectA = projects.add("ALPHA", "Alpha", "lead", "", "", Collections.emptyList()).getId();
        projectB = projects.add("BETA", "Beta", "admin", "", "", Collections.emptyList()).getId();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    // ---- what the plug-in does

    @Test
    public void listsAllTeamsForTheAdministratorAndOwnTeamsForAMember() throws Exception {
        // bob sees his team as a listed viewer, and carol sees hers only through her membership of
        // devs.
        long mine = saveTeam(-1, "Listed mine", "bob", BOB_VIEWS, "[]", projectA);
        long other = saveTeam(-1, "Listed other", "carol", "[]", DEVS);
        JSONObject all = get("initTeam?pageSize=50&pageNum=1&isPage=true", "admin");
        assertTrue(all.getBoolean("canViewAllTeams"));
        assertTrue(ids(all).containsAll(Arrays.asList(mine, other)));
        JSONObject bobs = get("initTeam?pageSize=50&pageNum=1&isPage=true", "bob");
        assertFalse(bobs.getBoolean("canViewAllTeams"));
        assertTrue(ids(bobs).contains(mine));
        assertFalse(ids(bobs).contains(other));
        assertTrue(ids(get("initTeam?pageSize=50&pageNum=1&isPage=true", "carol")).contains(other));
        // value=Listed matches both teams above, so length is 2; with one team per page, page 2
        // holds mine, which means the test expects the later-saved "Listed other" first.
        JSONObject paged = get("initTeam?pageSize=1&pageNum=2&isPage=true&value=Listed", "admin");
        assertEquals(2, paged.getInt("length"));
        assertEquals(Collections.singletonList(mine), ids(paged));
    }

    @Test
    public void createsAndEditsATeamWithMembersAndProjects() throws Exception {
        long id = saveTeam(-1, "Edited team", "bob", BOB_VIEWS, DEVS, projectA, projectB);
        // teamId selects the saved team, and the answer pre-fills the editor with its members,
        // groups and both projects.
        JSONObject editor = get("userWithGroupForTeam?q=&active=false&teamId=" + id + "&usersLength=5&groupsLength=5", "admin");
        assertEquals("Edited team", editor.getString("teamName"));
        assertEquals("bob", editor.getJSONArray("checkedUsers").getJSONObject(0).getJSONObject("user").getString("userKey"));
        assertEquals("devs", editor.getJSONArray("checkedGroups").getJSONObject(0).getString("name"));
        assertEquals(2, editor.getJSONArray("selectedData").length());
        // Saving again with the same id edits the team: the empty user list removes bob, and only
        // BETA remains.
        saveTeam(id, "Renamed team", "lead", "[]", DEVS, projectB);
        JSONObject team = team(id, "admin");
        assertEquals("Renamed team", team.getString("name"));
        assertEquals(1, team.getJSONArray("project").length());
        assertEquals("BETA", team.getJSONArray("project").getJSONObject(0).getString("key"));
        assertEquals(0, team.getJSONArray("users").length());
        assertEquals("devs", team.getJSONArray("usersGroup").getString(0));
        // The creator stays admin, the caller who saved the team, although the leader changed to
        // lead.
        assertEquals("admin", team.getString("creator"));
    }

    @Test
    public void deletesATeamLogically() throws Exception {
        long id = saveTeam(-1, "Deleted team", "bob", BOB_VIEWS, "[]");
        // No report refers to the new team, so the answer is the raw text "false".
        assertEquals("false", call("GET", REST + "findReportByTeamID?teamID=" + id, "admin", null));
        JSONObject deleted = new JSONObject(call("DELETE", REST + "deleteTeam/" + id, "admin", null));
        assertTrue(deleted.getBoolean("deleted"));
        assertFalse(ids(get("initTeam?pageSize=50&pageNum=1&isPage=true", "admin")).contains(id));
        ActiveObjects ao = host.getHostContext().getBean(ActiveObjects.class);
        // The row stays in storage with its deleted flag set while the listing hides it.
        assertTrue(ao.get(WiseTeamEntity.class, (int) id).isDeleted());
        // A deleted team's name counts as free again.
        assertFalse(get("findName?teamName=Deleted%20team&teamId=-1", "admin").getBoolean("isExist"));
    }

    @Test
    public void pickersAnswerFromTheHostsUsersGroupsAndProjects() throws Exception {
        JSONObject editor = get("userWithGroupForTeam?q=&active=false&teamId=-1&usersLength=5&groupsLength=5", "lead");
        // lead is offered users because lead leads ALPHA, which matches the rule tested further
        // down.
        assertTrue(keys(editor.getJSONArray("users")).containsAll(Arrays.asList("bob", "carol", "lead")));
        assertTrue(editor.getJSONArray("groups").toList().contains("devs"));
        // "car" matches carol only and no group, with both length limits set to 0.
        JSONObject search = get("searchUserAndGroupForTeam?q=car&active=false&usersLength=0&groupsLength=0", "lead");
        assertEquals(Collections.singletonList("carol"), keys(search.getJSONArray("users")));
        assertEquals(new JSONArray().toList(), search.getJSONArray("groups").toList());
        // "alp" matches ALPHA and not BETA.
        JSONArray projects = new JSONArray(call("GET", REST + "project/all?nameOrKey=alp", "bob", null));
        assertEquals(1, projects.length());
        assertEquals("ALPHA", projects.getJSONObject(0).getString("key"));
        JSONObject group = get("getGroupUserByName?name=devs", "bob");
        assertTrue(group.getBoolean("isExists"));
        assertEquals(Collections.singletonList("carol"), keys(group.getJSONArray("listUserBeans")));
    }

    @Test
    public void tellsWhoMayOperateATeam() throws Exception {
        // lead is marked as manager and bob only as viewer.
        long id = saveTeam(-1, "Operated team", "lead", "[{\"userKey\":\"lead\",\"isView\":true,\"isManager\":true},"
                + "{\"userKey\":\"bob\",\"isView\":true,\"isManager\":false}]", "[]");
        // Only a manager or an administrator may operate the team: the viewer bob and the outsider
        // out get "false".
        assertEquals("true", call("GET", REST + "whetherOperateTeam?teamId=" + id, "lead", null));
        assertEquals("false", call("GET", REST + "whetherOperateTeam?teamId=" + id, "bob", null));
        assertEquals("false", call("GET", REST + "whetherOperateTeam?teamId=" + id, "out", null));
        assertEquals("true", call("GET", REST + "whetherOperateTeam?teamId=" + id, "admin", null));
    }

    @Test
    public void opensTheAdminPageWithItsScript() throws Exception {
        String page = call("GET", "/secure/TeamConfigurationView.jspa", "admin", null);
        assertTrue(page, page.contains("<h1>Teams</h1>"));
        String script = "/download/resources/com.prilano.plugin.teamBase:entrypoint-teamConfiguration100/team-configuration.js";
        // The script tag must sit directly before </head>.
        assertTrue(page, page.contains("<script src=\"" + script + "\"></script>\n</head>"));
        // The served script must refer to the saveTeam call, which shows that the right file is
        // behind the URL.
        assertTrue(call("GET", script, "admin", null).contains("'saveTeam'"));
    }

    @Test
    public void grantsTeamAdministrationToTheAdministratorsOnEnable() {
        GlobalPermissionManager gpm = host.getHostContext().getBean(GlobalPermissionManager.class);
        GlobalPermissionKey key = GlobalPermissionKey.of("GLOBAL_TEAM_ADMINISTRATORS");
        // names answers the list's text form, so this checks that the group name appears in it.
        assertTrue(names(gpm, key).contains("jira-administrators"));
    }

    // ---- the rules it rests on

    @Test
    public void anErrorKeepsItsMessageWhenAnotherIsBuiltFromTheSameConstant() {
        // Two exceptions are built from the same constant, and the first must keep its own text in
        // its map, so the message cannot be stored on the shared constant.
        DsdException first = DsdHelper.getDsdExceptionByMsg("first");
        DsdHelper.getDsdExceptionByMsg("second");
        assertEquals("first", first.getErrorMap().get("errMsg"));
    }

    @Test
    public void aNameInUseIsRefusedExceptForTheSameTeam() throws Exception {
        long id = saveTeam(-1, "Unique name", "bob", "[]", "[]");
        // With teamId -1, meaning a new team, a name in use is reported; passing the team's own id
        // excludes that team from the check.
        assertTrue(get("findName?teamName=Unique%20name&teamId=-1", "admin").getBoolean("isExist"));
        assertFalse(get("findName?teamName=Unique%20name&teamId=" + id, "admin").getBoolean("isExist"));
        assertFalse(get("findName?teamName=Other%20name&teamId=-1", "admin").getBoolean("isExist"));
    }

    @Test
    public void aReportUsingTheTeamIsFoundAndOneWithoutTeamIdsIsSkipped() throws Exception {
        ActiveObjects ao = host.getHostContext().getBean(ActiveObjects.class);
        // This report has no teamIds in its context, and the lookup must pass over it and answer
        // "false" rather than fail.
        ao.create(ReportSettingEntity.class, new DBParam("TYPE", "teamBase"), new DBParam("FIELD_CONTEXT", "{}"));
        assertEquals("false", call("GET", REST + "findReportByTeamID?teamID=777", "admin", null));
        ao.create(ReportSettingEntity.class, new DBParam("TYPE", "teamBase"),
                new DBParam("FIELD_CONTEXT", "{\"teamIds\":\"12,777\"}"));
        assertEquals("true", call("GET", REST + "findReportByTeamID?teamID=777", "admin", null));
        assertEquals("false", call("GET", REST + "findReportByTeamID?teamID=77", "admin", null));
    }

    @Test
    public void theEditorOffersUsersOnlyToProjectLeadsAndRoleHolders() throws Exception {
        String path = "userWithGroupForTeam?q=&active=false&teamId=-1&usersLength=5&groupsLength=5";
        // bob neither leads a project nor holds a role, so he is offered no users.
        assertEquals(0, get(path, "bob").getJSONArray("users").length());
        host.getHostContext().getBean(StandinProjectRoleManager.class)
                .addActor("TimeWise Project Approver", projectB, "carol");
        assertTrue(get(path, "carol").getJSONArray("users").length() > 0);
    }

    @Test
    public void theIgnorePermissionFlagListsAMemberOnlyTheirOwnTeams() throws Exception {
        long mine = saveTeam(-1, "Flag mine", "bob", BOB_VIEWS, "[]");
        long other = saveTeam(-1, "Flag other", "lead", "[]", "[]");
        // With the flag and no paging arguments, a member still gets only the teams they belong
        // to, while admin gets every team.
        List<Long> bobs = ids(get("initTeam?isIgnorePermission=true", "bob"));
        assertTrue(bobs.contains(mine));
        assertFalse(bobs.contains(other));
        assertTrue(ids(get("initTeam?isIgnorePermission=true", "admin")).contains(other));
    }

    @Test
    public void membersOfAGroupHoldingTeamAdministrationSeeAllTeams() throws Exception {
        long id = saveTeam(-1, "Sales team", "lead", "[]", "[]");
        assertFalse(ids(get("initTeam?isPage=false", "sam")).contains(id));
        GlobalPermissionManager gpm = host.getHostContext().getBean(GlobalPermissionManager.class);
        // Takes whichever permission type the manager lists first and grants it to sales; the
        // checks below expect that grant to let sam see and operate every team.
        GlobalPermissionType type = gpm.getAllGlobalPermissions().iterator().next();
        gpm.addPermission(type, "sales");
        JSONObject all = get("initTeam?isPage=false", "sam");
        assertTrue(all.getBoolean("canViewAllTeams"));
        assertTrue(ids(all).contains(id));
        assertEquals("true", call("GET", REST + "whetherOperateTeam?teamId=" + id, "sam", null));
    }

    // ---- helpers

    private static final String BOB_VIEWS = "[{\"userKey\":\"bob\",\"isView\":true,\"isManager\":false}]";
    private static final String DEVS = "[{\"name\":\"devs\",\"isView\":true}]";

    /** Saves a team through the REST call (id -1 = new) and answers its id. */
    private static long saveTeam(long id, String name, String leader, String users, String groups, long... projects)
            throws Exception {
        // Members, groups and project ids are sent as JSON text inside the body, with the project
        // ids as strings, for example "[\"10000\"]".
        JSONObject body = new JSONObject().put("teamId", id).put("teamName", name).put("desc", "d").put("active", true)
                .put("leader", leader).put("checkedUser", users).put("checkedGroup", groups)
                .put("selectedData", new JSONArray(Arrays.stream(projects).mapToObj(String::valueOf)
                        .collect(Collectors.toList())).toString());
        call("POST", REST + "saveTeam", "admin", body.toString());
        // A new team's id is found by a name search and the first bean is taken; value matches
        // part of a name (as "Listed" matches two teams above), so a name contained in another
        // live team's name could return the wrong id.
        return id != -1 ? id : get("initTeam?isPage=false&value=" + name.replace(" ", "%20"), "admin")
                .getJSONArray("beans").getJSONObject(0).getLong("id");
    }

    private static JSONObject team(long id, String user) throws Exception {
        // Searches the unpaged listing as the given user, so a team that user cannot see fails
        // with the AssertionError below.
        JSONArray beans = get("initTeam?isPage=false", user).getJSONArray("beans");
        for (int i = 0; i < beans.length(); i++) {
            if (beans.getJSONObject(i).getLong("id") == id) {
                return beans.getJSONObject(i);
            }
        }
        throw new AssertionError("no team " + id);
    }

    private static List<Long> ids(JSONObject page) {
        List<Long> ids = new ArrayList<>();
        page.getJSONArray("beans").forEach(b -> ids.add(((JSONObject) b).getLong("id")));
        return ids;
    }

    private static List<String> keys(JSONArray users) {
        List<String> keys = new ArrayList<>();
        users.forEach(u -> keys.add(((JSONObject) u).getString("userKey")));
        return keys;
    }

    private static String names(GlobalPermissionManager gpm, GlobalPermissionKey key) {
        // The text form of the list is used by callers only for a contains check.
        return gpm.getGroupsWithPermission(key).stream().map(g -> g.getName()).collect(Collectors.toList()).toString();
    }

    private static JSONObject get(String path, String user) throws Exception {
        return new JSONObject(call("GET", REST + path, user, null));
    }

    private static String call(String method, String path, String user, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The password equals the user name, matching the users created in start.
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        }
        String text = out.toString("UTF-8");
        // Any status but 200 fails the test, with the method, path and body in the message.
        assertEquals(method + " " + path + ": " + text, 200, status);
        return text;
    }
}
