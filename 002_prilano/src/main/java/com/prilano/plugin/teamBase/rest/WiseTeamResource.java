/*
 * Serves the JSON endpoints behind the team settings pages: listing teams, checking that a name is
 * unique, saving and deleting a team, and filling the editor with users, groups and projects. Team
 * rows, their member rows (type 0 for a user key, 1 for a group name) and their project rows are
 * stored through three separate services. saveTeam reconciles the member and project rows against
 * the submitted lists, and getAllUsersWithGroupsForTeam reads them back. Users, groups and
 * projects are looked up through Jira's component accessor, while access checks come from
 * TeamAuthHelper, FTSRoleManager and the team service.
 */
package com.prilano.plugin.teamBase.rest;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.PageRequest;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Lists;
import com.prilano.jira.plugin.common.error.DsdException;
import com.prilano.jira.plugin.common.web.response.Resp;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamProjectEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamUserEntity;
import com.prilano.plugin.teamBase.manager.DsdProjectManager;
import com.prilano.plugin.teamBase.manager.FTSRoleManager;
import com.prilano.plugin.teamBase.rest.vo.ProjectBean;
import com.prilano.plugin.teamBase.rest.vo.UserBean;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamBean;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamProjectBean;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamUserBean;
import com.prilano.plugin.teamBase.service.WiseTeamProjectService;
import com.prilano.plugin.teamBase.service.WiseTeamService;
import com.prilano.plugin.teamBase.service.WiseTeamUserService;
import com.prilano.plugin.teamBase.util.DsdApp;
import com.prilano.plugin.teamBase.util.DsdHelper;
import com.prilano.plugin.teamBase.util.DsdLogger;
import com.prilano.plugin.teamBase.util.PageHelper;
import com.prilano.plugin.teamBase.util.TeamAuthHelper;
import com.prilano.plugin.teamBase.util.convert.UserConvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 团队设置
 */
@Path("/wiseTeam")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class WiseTeamResource {

    private final static Logger log = LoggerFactory.getLogger(WiseTeamResource.class);

    // Fetched once from the component accessor when the resource is built, not injected; used to
    // resolve stored project ids when a team is loaded for editing.
    private final ProjectManager projectManager = ComponentAccessor.getProjectManager();
    private final WiseTeamService wiseTeamService;
    private final WiseTeamProjectService wiseTeamProjectService;
    private final WiseTeamUserService wiseTeamUserService;
    // Supplies the project list for the project picker; its full list also decides which of a
    // team's projects are flagged as temporary.
    private final DsdProjectManager dsdProjectManager;

    private final FTSRoleManager ftsRoleManager;
    // Resolves stored user keys back to live users; a null result marks a member whose account no
    // longer exists.
    private final UserManager userManager = ComponentAccessor.getUserManager();
    // Request and response key for the team's project ids, shared by saveTeam (input) and
    // getAllUsersWithGroupsForTeam (output), so both sides must keep the same name.
    private static final String SELECTEDDATA = "selectedData";

    /**
     * 构造函数
     */
    public WiseTeamResource(WiseTeamService wiseTeamService, WiseTeamProjectService wiseTeamProjectService,
                            WiseTeamUserService wiseTeamUserService, DsdProjectManager dsdProjectManager, FTSRoleManager ftsRoleManager) {
        // All five collaborators are supplied by the container through this constructor; the
        // resource keeps no mutable state of its own.
        this.wiseTeamService = wiseTeamService;
        this.wiseTeamProjectService = wiseTeamProjectService;
        this.wiseTeamUserService = wiseTeamUserService;
        this.dsdProjectManager = dsdProjectManager;
        this.ftsRoleManager = ftsRoleManager;
    }

    /**
     * 初始化团队页面
     *
     * @param pageSize            每页条数
     * @param pageNum             页码
     * @param value               搜索
     * @param typeValue           类型
     * @param isPage              是否分页
     * @param isAll               是否查看全部团队，默认是
     * @param isIgnorePermission  是否忽略权限
     */
    @GET
    @Path("initTeam")
    public Response initTeam(@QueryParam("pageSize") int pageSize, @QueryParam("pageNum") int pageNum,
                             @QueryParam("value") String value, @QueryParam("typeValue") Integer typeValue, @QueryParam("isPage") Boolean isPage,
                             @QueryParam("isAll") @DefaultValue("true") Boolean isAll, @QueryParam("isIgnorePermission") @DefaultValue("false") Boolean isIgnorePermission) {
        // Paging is built before the permission check, so it is passed on even when isPage ends up
        // false and the service is asked for an unpaged list.
        PageRequest request = PageHelper.request(pageNum, pageSize);
        // 忽略权限或请求全部，且有查看全部团队的权限
        Boolean canViewAllTeams = (isIgnorePermission || isAll) && TeamAuthHelper.canViewAllTeams();
        // Example: isAll=false with isIgnorePermission=false gives false whatever the user may
        // see, so only the caller's own teams come back; either flag true still needs
        // TeamAuthHelper.canViewAllTeams() to pass.
        Map<String, Object> map;
        // Ignoring permissions always turns paging off, whatever isPage the client sent.
        if (isIgnorePermission) {
            isPage = false;
        }
        // The global list and the per-user list return maps of the same shape, so both branches
        // feed the same response below.
        if (canViewAllTeams) {
            // 获取所有团队的分页bean
            map = wiseTeamService.getPageWiseTeams(request, value, typeValue, isPage);
        } else {
            // 登陆用户所有 关联的team bean
            map = wiseTeamService.getWiseTeamByUserKey(request, value, typeValue, isPage);
        }
        // Only "beans" and "length" are copied from the service map; canViewAllTeams is added so
        // the page knows which scope it got.
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("beans", map.get("beans"));
        returnMap.put("length", map.get("length"));
        returnMap.put("canViewAllTeams", canViewAllTeams);
        return Resp.ok(returnMap);
    }

    /**
     * 验证团队名称是否存在，@return----Boolean
     */
    @GET
    @Path("findName")
    public Response findName(@QueryParam("teamName") String teamName, @QueryParam("teamId") Long teamId) {
        // The id goes into the lookup bean together with the name so that an edit can be told
        // apart from a clash with another team.
        WiseTeamBean bean = new WiseTeamBean();
        bean.setName(teamName);
        bean.setId(teamId);
        WiseTeamEntity entity = wiseTeamService.findOneTeamByName(bean);
        boolean isExist = true;
        // A name counts as taken only when some team holds it and that team is not the one being
        // edited. Example: editing team 5 under its current name finds team 5 itself, so isExist
        // is false.
        if (entity == null || entity.getID() == bean.getId()) {
            isExist = false;
        }
        Map<String, Object> map = new HashMap<>();
        // The id sent in is echoed back unchanged so the caller can match the answer to its
        // request.
        map.put("id", bean.getId());
        map.put("isExist", isExist);
        return Resp.ok(map);
    }

    /**
     * 保存团队设置,@param----- Map<String, Object>
     */
    @POST
    @Path("saveTeam")
    public Response saveTeam(Map<String, Object> map) throws JSONException {
        // checkedUser and checkedGroup arrive as JSON array text; a missing key makes toString
        // throw before anything is saved.
        JSONArray checkedUser = new JSONArray(map.get("checkedUser").toString());
        JSONArray checkedGroup = new JSONArray(map.get("checkedGroup").toString());
        String[] projects = null;
        // An empty list must be caught here, because splitting the stripped text "" would give one
        // empty piece and parseLong would fail on it.
        if ("[]".equals(map.get(SELECTEDDATA).toString())) {
            projects = new String[0];
        } else {
            // Brackets and quotes are stripped and the rest is split on commas. Example:
            // ["10","20"] becomes 10,20 and then the pieces 10 and 20, each parsed as a project id
            // below.
            projects = map.get(SELECTEDDATA).toString().replace("[", "").replace("]", "").replace("\"", "").split(",");
        }
        WiseTeamBean teamBean = new WiseTeamBean();
        teamBean.setId(Long.valueOf(map.get("teamId").toString()));
        teamBean.setName(map.get("teamName").toString());
        teamBean.setDesc(map.get("desc").toString());
        boolean active = Boolean.parseBoolean(map.get("active").toString());
        // Active is stored as 1 and inactive as 2; getAllUsersWithGroupsForTeam reads 2 back as
        // inactive.
        teamBean.setActive(active ? 1 : 2);
        teamBean.setLeader(map.get("leader").toString());
        // The team row is saved first because its id, possibly newly assigned, keys every member
        // and project row written after it.
        WiseTeamEntity wiseTeamEntity = wiseTeamService.saveWiseTeam(teamBean);//保存团队

        // Existing members and projects are read before any save, so the delete passes below
        // compare against the state the team had before this request.
        WiseTeamUserEntity[] dataUsers = wiseTeamUserService.getUsers(Long.parseLong(wiseTeamEntity.getID() + ""));
        WiseTeamProjectEntity[] dataProjects = wiseTeamProjectService.getProjects(Long.parseLong(wiseTeamEntity.getID() + ""));
        // Every submitted project is passed to save, including ones already linked; the service
        // handles the repeats.
        for (String project : projects) {//插入前台添加的project
            WiseTeamProjectBean bean = new WiseTeamProjectBean();
            bean.setProjectId(Long.parseLong(project));//设置项目id
            bean.setTeamId(Long.parseLong(wiseTeamEntity.getID() + ""));//设置团队id
            wiseTeamProjectService.save(bean);
        }
        // A stored project link is removed only when no submitted id equals it. Example: stored
        // {10,30} and submitted {10,20} removes 30 only.
        for (WiseTeamProjectEntity dataProject : dataProjects) {//删除前台删掉的project
            boolean flag = true;
            for (String project : projects) {
                Long projectId = Long.valueOf(project);
                if (projectId.equals(dataProject.getProjectId())) {
                    flag = false;
                }
            }
            if (flag) {
                WiseTeamProjectBean bean = new WiseTeamProjectBean();
                bean.setProjectId(Long.parseLong(dataProject.getProjectId() + ""));
                bean.setTeamId(Long.parseLong(wiseTeamEntity.getID() + ""));
                wiseTeamProjectService.delete(bean);
            }
        }
        // Each entry's fields are copied into a plain map so that a missing isView or isManager
        // reads as null and is treated as false.
        for (int i = 0; i < checkedUser.length(); i++) {
            JSONObject user = new JSONObject(checkedUser.get(i).toString());
            Map<String, Object> data = new HashMap<>();
            Iterator<String> iterator = user.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = user.get(key);
                data.put(key, value);
            }
            // userKey is required; an entry without it stops the save partway, after the team and
            // project changes are already written.
            String userKey = data.get("userKey").toString();
            Boolean isView = data.get("isView") == null ? false : Boolean.valueOf(data.get("isView").toString());
            Boolean isManager = data.get("isManager") == null ? false : Boolean.valueOf(data.get("isManager").toString());

            WiseTeamUserBean bean = new WiseTeamUserBean();
            bean.setTeamId(Long.parseLong(wiseTeamEntity.getID() + ""));
            bean.setValue(userKey);
            // Type 0 marks the value as a user key; the group loop below writes type 1 with the
            // group name.
            bean.setType(0);//0代表用户，1代表组
            //查看
            bean.setAuthView(isView ? 1 : 0);
            //管理
            bean.setAuthManager(isManager ? 1 : 0);
            wiseTeamUserService.save(bean);
        }
        // Groups follow the same pattern as users, keyed by name; the name is read straight from
        // the JSON object, so an entry without one throws.
        for (int i = 0; i < checkedGroup.length(); i++) {
            JSONObject group = new JSONObject(checkedGroup.get(i).toString());
            Map<String, Object> data = new HashMap<>();
            Iterator<String> iterator = group.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = group.get(key);
                data.put(key, value);
            }
            String name = group.get("name").toString();
            Boolean isView = data.get("isView") == null ? false : Boolean.valueOf(data.get("isView").toString());
            Boolean isManager = data.get("isManager") == null ? false : Boolean.valueOf(data.get("isManager").toString());

            WiseTeamUserBean bean = new WiseTeamUserBean();
            bean.setTeamId(Long.parseLong(wiseTeamEntity.getID() + ""));
            bean.setValue(name);
            bean.setType(1);
            //查看
            bean.setAuthView(isView ? 1 : 0);
            //管理
            bean.setAuthManager(isManager ? 1 : 0);
            wiseTeamUserService.save(bean);
        }
        // A stored member survives if its value matches any submitted group name or user key; type
        // is not compared, so a user key equal to a group name keeps both rows.
        for (WiseTeamUserEntity dataUser : dataUsers) {
            boolean flag = true;
            for (int i = 0; i < checkedGroup.length(); i++) {
                JSONObject group = new JSONObject(checkedGroup.get(i).toString());
                if (dataUser.getValue().equals(group.get("name").toString())) {
                    flag = false;
                }
            }
            for (int i = 0; i < checkedUser.length(); i++) {
                JSONObject user = new JSONObject(checkedUser.get(i).toString());
                if (dataUser.getValue().equals(user.get("userKey").toString())) {
                    flag = false;
                }
            }
            // The delete bean carries only team id and value; type and permissions are left unset.
            if (flag) {
                WiseTeamUserBean bean = new WiseTeamUserBean();
                bean.setTeamId(dataUser.getTeamId());
                bean.setValue(dataUser.getValue());
                wiseTeamUserService.delete(bean);
            }
        }

        return Resp.ok();
    }

    /**
     * 删除团队，@param--------团队id  @return----团队
     */
    @DELETE
    @Path("deleteTeam/{teamId}")
    public Response deleteTeam(@PathParam("teamId") Long teamId) {
        // The deleted team, as returned by the service, is sent back to the caller.
        WiseTeamEntity team = wiseTeamService.deleteTeam(teamId);
        return Resp.ok(team);
    }

    /**
     * 判断团队是否已被使用,@param----团队id @return------Boolean
     */
    @GET
    @Path("findReportByTeamID")
    public Response findReportByTeamId(@QueryParam("teamID") Integer teamId) throws JSONException {

        // Delegates the check for whether a team is already in use to the team service and returns
        // its Boolean as the whole body.
        Boolean isUse = wiseTeamService.findReportByTeamId(teamId);
        return Resp.ok(isUse);
    }

    /**
     * 新增和编辑时搜索用户&组
     *
     * @param q           关键字
     * @param active      查询离职人员
     * @param usersLength 前台显示用户个数
     * @param groupsLength 前台显示用户组个数
     */
    @GET
    @Path("searchUserAndGroupForTeam")
    public Response searchUserAndGroupForTeam(@QueryParam("q") String q, @QueryParam("active") boolean active, @QueryParam("usersLength") Integer usersLength, @QueryParam("groupsLength") Integer groupsLength) {
        // Users and groups are searched separately and both lists are returned in one map.
        Map<String, Object> userWithGroupMap = new HashMap<>();
        // 开始搜索用户
        long startSearchUser = System.currentTimeMillis();
        log.info("--------------->   开始搜索用户" + startSearchUser);
        // Passing null as the key takes handleUsers' plain branch. Example: usersLength=20 asks
        // for at most 30 users, active or, when active is true, also inactive.
        handleUsers(userWithGroupMap, q, null, 10 + usersLength, active);
        DsdLogger.currentTimeMillis1("结束搜索用户耗时", startSearchUser);

        // 开始搜索组
        long startSearchGroup = System.currentTimeMillis();
        log.info("--------------->   开始搜索组" + startSearchGroup);
        GroupPickerSearchService groupPickerSearchService = ComponentAccessor.getComponent(GroupPickerSearchService.class);
        // Groups come from the group picker search for the same term and are cut down below.
        List<Group> groups = groupPickerSearchService.findGroups(q);
        List<String> userWithGroupList = Lists.newArrayList();
        // Keeps at most the first 5 + groupsLength names; the size check stops a shorter result
        // from going out of range. Example: groupsLength=5 with 7 matches returns all 7.
        for (int i = 0; i < 5 + groupsLength; i++) {
            if (groups.size() > i) {
                userWithGroupList.add(groups.get(i).getName());
            }
        }
        userWithGroupMap.put("groups", userWithGroupList);
        DsdLogger.currentTimeMillis1("结束搜索组耗时", startSearchGroup);
        return Resp.ok(userWithGroupMap);
    }

    /**
     * 查看和编辑时搜索用户&组
     *
     * @param q           关键字
     * @param active      查询离职人员
     * @param teamId      团队id
     * @param usersLength 前台显示用户个数
     * @param groupsLength 前台显示用户组个数
     */
    @GET
    @Path("userWithGroupForTeam")
    public Response getAllUsersWithGroupsForTeam(@QueryParam("q") String q, @QueryParam("active") boolean active, @QueryParam("teamId") Long teamId, @QueryParam("usersLength") Integer usersLength, @QueryParam("groupsLength") Integer groupsLength) {
        // Shared by the new-team and edit cases: every list starts empty and the team fields start
        // blank, so a new team or an unknown id still gets a full map.
        WiseTeamUserEntity[] users;
        Map<String, Object> userWithGroupMap = new HashMap<>();
        List<Map<String, Object>> checkedUsers = new ArrayList<>();
        List<Map<String, Object>> checkedGroups = new ArrayList<>();
        //所有勾选的项目
        List<String> selectedData = new ArrayList<>();
        //已安排的项目
        List<Object> detailProject = new ArrayList<>();
        //用来依次保存要删除的已设置好但不存在的用户和用户组和项目
        List<Object> deleteU = new ArrayList<>();
        List<Object> deleteG = new ArrayList<>();
        List<Object> deleteP = new ArrayList<>();
        GroupPickerSearchService groupPickerSearchService = ComponentAccessor.getComponent(GroupPickerSearchService.class);
        String teamName = "";
        String desc = "";
        boolean isActive = true;
        // -1 marks a new team with nothing stored to load.
        if (teamId != -1L) {
            //获得设置的内容
            WiseTeamEntity teamEntity = wiseTeamService.getWiseTeamByTeamId(teamId);
            if (teamEntity != null) {
                teamName = teamEntity.getName();
                desc = teamEntity.getDesc();
                // The stored value 2 means inactive, matching what saveTeam writes.
                if (teamEntity.getActive() == 2) {
                    isActive = false;
                }
                //获得设置的所有用户
                users = wiseTeamUserService.getUsers(teamId);
                for (WiseTeamUserEntity user : users) {

                    //常规用户组
                    if (user.getType() == 0) {
                        Map<String, Object> userMap = new HashMap<>();
                        ApplicationUser u = userManager.getUserByKey(user.getValue());
                        //判断设置的用户是否存在
                        if (u != null) {
                            userMap.put("user", UserConvert.convert2Bean(u));
                            //查看权限
                            userMap.put("isView", user.getAuthView() == 1);
                            //编辑权限
                            userMap.put("isManager", user.getAuthManager() == 1);

                            checkedUsers.add(userMap);
                        } else {
                            //保存不存在的用户
                            deleteU.add(user.getValue());
                        }
                        //判断设置的用户组是否存在
                    } else if (user.getType() == 1) {
                        Map<String, Object> groupMap = new HashMap<>();
                        List<Group> groups = groupPickerSearchService.findGroups(user.getValue());
                        if (!groups.isEmpty()) {
                            // For groups the member row's own id is sent as "key", while users are
                            // sent as a converted user bean.
                            groupMap.put("key", user.getID());
                            groupMap.put("name", user.getValue());
                            groupMap.put("isView", user.getAuthView() == 1);
                            groupMap.put("isManager", user.getAuthManager() == 1);
                            checkedGroups.add(groupMap);
                        } else {
                            //保存不存在的用户组
                            deleteG.add(user.getValue());
                        }

                    }
                }
                //获得设置的项目
                WiseTeamProjectEntity[] projects = wiseTeamProjectService.getProjects(teamId);
                // Stored project ids are resolved to live projects; ids that no longer resolve go
                // to deleteP instead of the picker data.
                for (WiseTeamProjectEntity project : projects) {
                    Project projectObj = projectManager.getProjectObj(Long.valueOf((project.getProjectId().toString())));
                    //判断设置的项目是否存在
                    if (projectObj != null) {
                        //存在的设置项目
                        selectedData.add(project.getProjectId().toString());
                        Map<String, Object> detailMap = new HashMap<>();
                        //判断项目是否标记为临时
                        Map<String, Object> entitledMap = new HashMap<>();
                        List<ProjectBean> entitledProjects = dsdProjectManager.getProjects(null);
                        for (ProjectBean entitledProject : entitledProjects) {
                            entitledMap.put(entitledProject.getKey(), entitledProject);
                        }
                        detailMap.put("id", projectObj.getId());
                        detailMap.put("key", projectObj.getKey());
                        detailMap.put("name", projectObj.getName());
                        // The icon is a relative Jira avatar URL built from project id and avatar
                        // id at extra-small size.
                        detailMap.put("icon", "/secure/projectavatar?size=xsmall&pid=" + projectObj.getId() + "&avatarId=" + projectObj.getAvatar().getId());
                        detailMap.put("temporary", entitledMap.get(projectObj.getKey()) == null);
                        detailProject.add(detailMap);
                    } else {
                        //保存不存在的项目
                        deleteP.add(project.getProjectId());
                    }
                }
            } else {
                //teamId非法
                userWithGroupMap.put("teamIdInvalid", true);
            }
        }
        userWithGroupMap.put("checkedUsers", checkedUsers);
        userWithGroupMap.put("checkedGroups", checkedGroups);
        userWithGroupMap.put(SELECTEDDATA, selectedData);
        userWithGroupMap.put("detailProject", detailProject);
        userWithGroupMap.put("teamName", teamName);
        userWithGroupMap.put("desc", desc);
        userWithGroupMap.put("isActive", isActive);
        // Leader defaults to empty and is overwritten further down once the team is found.
        userWithGroupMap.put("leader", "");
        userWithGroupMap.put("deleteU", deleteU);
        userWithGroupMap.put("deleteG", deleteG);
        userWithGroupMap.put("deleteP", deleteP);
        // 处理 指定 用户
        handleCustomUser(userWithGroupMap);
        if (!userWithGroupMap.containsKey("users")) {
            // The limit is 10 plus the client's count for a new team, or 10 plus the number of
            // valid members when editing. Example: an existing team with 3 valid users searches
            // for at most 13.
            handleUsers(userWithGroupMap, q, null, 10 + (teamId == -1L ? usersLength : checkedUsers.size()), active);
        }
        // The team is looked up a second time here only to fill in its leader; -1 or an unknown id
        // leaves the empty default.
        WiseTeamEntity entity = wiseTeamService.getWiseTeamByTeamId(teamId);
        if (entity != null) {
            userWithGroupMap.put("leader", entity.getLeader());
        }
        List<Group> groups = groupPickerSearchService.findGroups(q);
        List<String> userWithGroupList = Lists.newArrayList();
        // Same cap as in searchUserAndGroupForTeam: the first 5 + groupsLength matching group
        // names.
        for (int i = 0; i < 5 + groupsLength; i++) {
            if (groups.size() > i) {
                userWithGroupList.add(groups.get(i).getName());
            }
        }
        userWithGroupMap.put("groups", userWithGroupList);
        return Resp.ok(userWithGroupMap);
    }

    /**
     * 用户搜索
     *
     * @param userMap   人员信息map
     * @param q         条件（真实名称）
     * @param k         用户key
     * @param maxResult 最多搜索的人数
     */
    private void handleUsers(Map<String, Object> userMap, String q, String k, int maxResult, boolean active) {
        // Active users are always included and inactive ones only when active is true; an empty
        // query is allowed, so a blank term still lists users up to maxResult.
        UserSearchParams userSearchParams = UserSearchParams.builder()
                .sorted(true)
                .includeActive(true)
                .includeInactive(active)
                .maxResults(maxResult)
                .allowEmptyQuery(true)// 允许空查询
                .build();
        UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
        List<ApplicationUser> users = userSearchService.findUsers(q, null, userSearchParams);
        // 判断 指定用户id是否存在且是否已离职
        if (k != null && !k.isEmpty()) {
            List<ApplicationUser> newUsers = new ArrayList<>(users);
            Boolean existUser = false;
            for (ApplicationUser u : newUsers) {
                if (u.getKey().equals(k)) {
                    existUser = true;
                    break;
                }
            }
            // A key that resolves to no user is still added, as a bean built from the key alone.
            ApplicationUser user = userManager.getUserByKey(k);
            if (user == null) {
                List<Object> userList = newUsers.stream().map(UserConvert::convert2Bean).collect(Collectors.toList());
                //判断指定用户 id是否存在 若不存在 手动添加进去
                if (!existUser) {
                    userList.add(UserConvert.convert2Bean(k));
                }
                userMap.put("users", userList);
            } else {
                //判断指定用户 id是否存在 若不存在 手动添加进去
                if (!existUser) {
                    newUsers.add(user);
                }
                // A resolved user missing from the search results is appended at the end, after
                // the results in search order.
                userMap.put("users", newUsers.stream().map(UserConvert::convert2Bean).collect(Collectors.toList()));
            }
        } else {
            // Without a key, results are reordered by user key and kept once per key, because the
            // TreeSet treats equal keys as duplicates.
            Set<UserBean> userBeans = new TreeSet<>((o1, o2) -> o1.getUserKey().compareTo(o2.getUserKey()));
            userBeans.addAll(users.stream().map(UserConvert::convert2Bean).distinct().collect(Collectors.toList()));
            userMap.put("users", userBeans);
        }
    }

    /**
     * 处理 指定 用户
     *
     * @param usersMap 用户Map
     */
    private void handleCustomUser(Map<String, Object> usersMap) {
        // The logged-in user is always added to the map, whatever the outcome below.
        ApplicationUser loggedInUser = DsdApp.getLoggedInUser();
        usersMap.put("loggedInUser", UserConvert.convert2Bean(loggedInUser));
        List<Project> projectsLeadBy = ftsRoleManager.getProjectsByLeader(); //当前登陆用户为负责人的项目
        List<Project> projectsOfLoggedInUserByFtspm = ftsRoleManager.getProjectsOfLoggedInUserByFtspm(); //当前登陆用户为项目最高级监管人的项目
        // 若不为任何项目的负责人和最高级监管人，仅仅返回当前登陆用户即可
        if (projectsLeadBy.isEmpty() && projectsOfLoggedInUserByFtspm.isEmpty()) {
            usersMap.put("users", new ArrayList<>());
        }
    }

    /**
     * 获得“所在项目”的东西
     *
     * @param nameOrKey 关键字
     */
    @GET
    @Path("project/all")
    public Response getProjects(@QueryParam("nameOrKey") String nameOrKey) throws DsdException {
        // Any failure from the project lookup is reported as the generic unknown-error
        // DsdException; the original exception is not passed on.
        try {
            return Resp.ok(dsdProjectManager.getProjects(nameOrKey));
        } catch (Exception e) {
            throw DsdHelper.getDsdExceptionUnKnowError();
        }
    }

    /**
     * 根据组名称认组的存入与什么时返回值
     *
     * @param name 用户组名称
     */
    @GET
    @Path("getGroupUserByName")
    public Response getGroupUserByName(@QueryParam("name") String name) {
        // Reports whether the named group exists, up to 50 of its users, and its full size; a
        // missing group gives false, an empty list and size 0.
        GroupManager gm = ComponentAccessor.getGroupManager();
        Boolean isExists = false;
        List<UserBean> listUserBeans = new ArrayList<>();
        Integer size = 0;

        if (gm.groupExists(name)) {
            isExists = true;

            Collection<ApplicationUser> usersInGroup = gm.getUsersInGroup(name);
            size = usersInGroup.size();
            // Only the first 50 users, in the collection's order, are converted, while groupSize
            // keeps the real count. Example: a group of 120 returns 50 beans and groupSize 120.
            if (size > 50) {
                ArrayList<ApplicationUser> userList = new ArrayList<>(usersInGroup);
                for (int i = 0; i < 50; i++) {
                    // Each member is fetched again by key from the user manager before conversion.
                    ApplicationUser user = userManager.getUserByKey(userList.get(i).getKey());
                    listUserBeans.add(UserConvert.convert2Bean(user));
                }
            } else {
                for (ApplicationUser applicationUser : usersInGroup) {
                    ApplicationUser user = userManager.getUserByKey(applicationUser.getKey());
                    listUserBeans.add(UserConvert.convert2Bean(user));
                }
            }
        }
        // groupSize lets the client show the real count even when the list is cut at 50.
        Map<String, Object> map = new HashMap<>();
        map.put("listUserBeans", listUserBeans);
        map.put("isExists", isExists);
        map.put("groupSize", size);
        return Resp.ok(map);
    }

    /**
     * 当前登陆用户是否可以操作该团队
     *
     * @param teamId 团队id
     */
    @GET
    @Path("whetherOperateTeam")
    public Response whetherOperateTeam(@QueryParam("teamId") Long teamId) {
        // Whether the logged-in user may change the team is decided entirely by the team service;
        // its Boolean is returned as the whole body.
        Boolean wOperate = wiseTeamService.whetherOperateTeam(teamId);

        return Resp.ok(wOperate);
    }

}
