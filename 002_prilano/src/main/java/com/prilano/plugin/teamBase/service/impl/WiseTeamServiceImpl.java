/*
 * Stores teams as Active Objects entities and turns them into beans for REST callers, reading
 * team, member and project rows and resolving them through Jira's user, group and project
 * managers. Team lists for a user merge two sources: teams where a member row names the user's
 * key, and teams where a member row names one of the user's groups; querySelect serves both. Those
 * lists can be cut to one page in memory by isPageOrNotPage and are then enriched by
 * getWiseTeamBeans, which works out canManage and canCopy for the viewing user. Both stages pass a
 * map keyed by BEANS and LENGTH. Writes cover creating or editing a team and deleting one
 * logically.
 */
package com.prilano.plugin.teamBase.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;
import com.atlassian.jira.util.Pages;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.prilano.plugin.teamBase.ao.entity.ReportSettingEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamProjectEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamUserEntity;
import com.prilano.jira.plugin.common.ao.DBParamBuilder;
import com.prilano.plugin.teamBase.rest.vo.ProjectBean;
import com.prilano.plugin.teamBase.rest.vo.UserBean;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamBean;
import com.prilano.plugin.teamBase.service.WiseTeamProjectService;
import com.prilano.plugin.teamBase.service.WiseTeamService;
import com.prilano.plugin.teamBase.service.WiseTeamUserService;
import com.prilano.plugin.teamBase.service.base.BaseService;
import com.prilano.plugin.teamBase.util.DsdApp;
import com.prilano.plugin.teamBase.util.PageHelper;
import com.prilano.plugin.teamBase.util.QueryHelper;
import com.prilano.plugin.teamBase.util.TeamAuthHelper;
import com.prilano.plugin.teamBase.util.convert.ProjectConvert;
import com.prilano.plugin.teamBase.util.convert.UserConvert;
import com.prilano.plugin.teamBase.util.convert.WiseTeamConvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService(WiseTeamService.class)
@JiraComponent
public class WiseTeamServiceImpl extends BaseService<WiseTeamEntity> implements WiseTeamService {

    /**
     * groupManager is fetched from ComponentAccessor once, when the instance is built, and reused
     * for every group lookup of the current or given user.
     */
    private static final Logger log = LoggerFactory.getLogger(WiseTeamServiceImpl.class);
    private final WiseTeamProjectService wiseTeamProjectService;
    private final WiseTeamUserService wiseTeamUserService;
    private final GroupManager groupManager = ComponentAccessor.getGroupManager();
    /**
     * BEANS and LENGTH are the map keys shared by isPageOrNotPage, the map form of
     * getWiseTeamBeans and whetherOperateTeam; changing one means changing all readers.
     */
    private static final String BEANS = "beans";
    private static final String LENGTH = "length";

    @Inject
    public WiseTeamServiceImpl(ActiveObjects ao, WiseTeamProjectService wiseTeamProjectService,
                               WiseTeamUserService wiseTeamUserService) {
        // Hands the Active Objects handle to the base class; the queries below use it through the
        // inherited ao.
        super(ao);
        this.wiseTeamProjectService = wiseTeamProjectService;
        this.wiseTeamUserService = wiseTeamUserService;
    }

    @Override
    public WiseTeamEntity[] getWiseTeams() {
        return ao.findLogical(WiseTeamEntity.class, Query.select());
    }

    @Override
    public List<WiseTeamBean> getWiseTeamsByName(String teamName) {
        // The name is wrapped in % on both sides, so any team whose name contains it matches; % or
        // _ inside teamName act as LIKE wildcards.
        WiseTeamEntity[] wiseTeamEntities = ao.findLogical(WiseTeamEntity.class, Query.select().where(
                WiseTeamEntity.COLUMN.NAME + " LIKE ? ", "%" + teamName + "%"));
        return Arrays.stream(wiseTeamEntities)
                .map(WiseTeamConvert::convert2Bean)
                .collect(Collectors.toList());
    }


    @Override
    public Map<String,Object> getPageWiseTeams(PageRequest request,String value,Integer typeValue,Boolean isPage) {
        // Starting from "1=1" lets each optional filter be appended as " AND ..." without checking
        // whether a WHERE clause exists yet.
        Query query = Query.select().where("1=1");
        // A null or empty search value leaves the name unfiltered, so every team is returned.
        if (null != value && !"".equals(value)){
            query.setWhereClause(query.getWhereClause() + String.format(" AND %s LIKE ? ", WiseTeamEntity.COLUMN.NAME));
            query.setWhereParams(ArrayUtils.add(query.getWhereParams(), "%" + value + "%"));
        }
        // Only 1 and 2 narrow by ACTIVE; any other typeValue, or null, returns teams in both
        // states.
        if (null!= typeValue && (typeValue == 1 || typeValue == 2)){
            QueryHelper.addCondition(query, String.format(" ACTIVE = ? ", WiseTeamEntity.COLUMN.ACTIVE), typeValue);
        }
        // Descending ID puts the most recently created rows first, assuming ids grow on insert.
        query.order(String.format("%s DESC", WiseTeamEntity.COLUMN.ID));
        // All matching teams are loaded at once; paging happens afterwards in memory, so LENGTH
        // can report the full match count.
        WiseTeamEntity[] entity = ao.findLogical(WiseTeamEntity.class, query);

        Map<String,Object> map = isPageOrNotPage(request,isPage,entity);
        return getWiseTeamBeans(map);
    }

    @Override
    public WiseTeamEntity[] getWiseTeamsByTeamIds(String teamIds) {
        Query query = Query.select();
        // A null or blank list skips the WHERE clause, so all teams are returned.
        if (teamIds != null && StringUtils.isNotEmpty(teamIds.trim())) {
            // only numeric ids are put into the IN list
            String safeIds = Arrays.stream(teamIds.split(",")).map(String::trim)
                    .filter(id -> id.matches("-?\\d+")).collect(Collectors.joining(","));
            // Example: " 3, x,5" becomes "ID in (3,5)"; if no token is numeric the clause becomes
            // "in (NULL)", which matches no row.
            query = query.where(String.format("%s in (%s)", WiseTeamEntity.COLUMN.ID,
                    safeIds.isEmpty() ? "NULL" : safeIds));
        }
        return  ao.findLogical(WiseTeamEntity.class, query);
    }

    @Override
    public WiseTeamEntity getWiseTeamByTeamId(Long teamId) {
        Query query = Query.select().where(String.format("%s = ?", WiseTeamEntity.COLUMN.ID), teamId);
        WiseTeamEntity[] wiseTeamEntities = ao.findLogical(WiseTeamEntity.class, query);
        // Returns the first match or null when no team has that id.
        if (wiseTeamEntities.length>0){
            return wiseTeamEntities[0];
        }
        return null;
    }

    @Override
    public Map<String,Object> getWiseTeamByUserKey(PageRequest request, String value, Integer typeValue, Boolean isPage) {
        // Direct memberships use the logged-in user's key; group memberships are found separately
        // and merged below.
        WiseTeamEntity[] entitieByUser = querySelect(value,typeValue,DsdApp.getLoggedInUser().getKey());
        Set<WiseTeamEntity> entitieByGroup = findGroupByUser(value,typeValue);

        // A HashSet collapses a team reached both directly and through a group into one entry, but
        // its iteration order drops the ID DESC order querySelect applied.
        Set<WiseTeamEntity> entitySet = new HashSet<>();
        entitySet.addAll(Arrays.asList(entitieByUser));
        entitySet.addAll(entitieByGroup);

        List<WiseTeamEntity> list = new ArrayList<>(entitySet);
        // The array is sized from the set and filled from a copy of it, giving isPageOrNotPage the
        // array form it expects.
        WiseTeamEntity[] entity = new WiseTeamEntity[entitySet.size()];

        for (int i=0;i<list.size();i++){
            entity[i] = list.get(i);
        }
        // isPage is unboxed inside isPageOrNotPage, so callers must pass a non-null Boolean;
        // request is only read when isPage is true.
        Map<String,Object> map = isPageOrNotPage(request,isPage,entity);
        return getWiseTeamBeans(map);
    }

    @Override
    public List<WiseTeamBean> getWiseTeamByUser(ApplicationUser applicationUser) {
        // Same merge as getWiseTeamByUserKey but for the given user and with no name or active
        // filter, and the result is neither paged nor counted.
        WiseTeamEntity[] entitieByUser = querySelect("",null,applicationUser.getKey());
        // Each group name of the user is looked up as a member value, because member rows for
        // groups store the group name where user rows store the user key.
        Collection<Group> groupsForUser = groupManager.getGroupsForUser(applicationUser);

        Set<WiseTeamEntity> entitieByGroup = new HashSet<>();
        groupsForUser.forEach(g -> {
            WiseTeamEntity[] entities = querySelect("", null, g.getName());
            entitieByGroup.addAll(Arrays.asList(entities));
        });
        Set<WiseTeamEntity> entitySet = new HashSet<>();
        entitySet.addAll(Arrays.asList(entitieByUser));
        entitySet.addAll(entitieByGroup);

        List<WiseTeamEntity> list = new ArrayList<>(entitySet);
        WiseTeamEntity[] entity = new WiseTeamEntity[entitySet.size()];

        for (int i=0;i<list.size();i++){
            entity[i] = list.get(i);
        }
        // Beans are built against applicationUser, not the logged-in user, so canManage and
        // canCopy describe that user.
        return getWiseTeamBeans(entity,applicationUser);
    }

    /**
     * Collects teams reachable through any group of the logged-in user, applying the same name and
     * active filters to each group's lookup.
     */
    private Set<WiseTeamEntity> findGroupByUser(String value, Integer typeValue) {
        Collection<Group> groupsForUser = groupManager.getGroupsForUser(DsdApp.getLoggedInUser());
        Set<WiseTeamEntity> teamForGroupSet = new HashSet<>();
        groupsForUser.forEach(g -> {
            WiseTeamEntity[] entities = querySelect(value, typeValue, g.getName());
            teamForGroupSet.addAll(Arrays.asList(entities));
        });
        return teamForGroupSet;
    }

    /**
     * The userKey argument is matched against the member row's VALUE column as plain text, so it
     * works for a user key or a group name alike.
     */
    public WiseTeamEntity[] querySelect(String value,Integer typeValue,String userKey){
        //根据Userkey查询详情
        Query query = Query.select().where(String.format("%s = ? ",WiseTeamUserEntity.COLUMN.VALUE),userKey);
        WiseTeamUserEntity[] userEntities = ao.findLogical(WiseTeamUserEntity.class, query);

        // A member row per team is expected, but several rows for the same team would only repeat
        // the id in the IN list, which returns each team once.
        List<Long> teamIds = new ArrayList<>();
        for (WiseTeamUserEntity u : userEntities){
            teamIds.add(u.getTeamId());
        }

        if (!teamIds.isEmpty()){
            Query queryTeam;
            //拼接多个查询
            String teamIdsJoin = StringUtils.join(teamIds,",");
            if (StringUtils.isNotEmpty(teamIdsJoin)) {
                queryTeam = Query.select().where(String.format("%s in (%s)", WiseTeamEntity.COLUMN.ID, teamIdsJoin));
            } else {
                queryTeam = Query.select();
            }

            // These filters mirror getPageWiseTeams: a non-empty value adds a LIKE on the name,
            // and typeValue 1 or 2 adds an ACTIVE match.
            if (null != value && !"".equals(value)){
                queryTeam.setWhereClause(queryTeam.getWhereClause() + String.format(" AND %s LIKE ? ", WiseTeamEntity.COLUMN.NAME));
                queryTeam.setWhereParams(ArrayUtils.add(queryTeam.getWhereParams(), "%" + value + "%"));
            }
            if (Objects.nonNull(typeValue) && (typeValue == 1 || typeValue == 2)){
                queryTeam.setWhereClause(queryTeam.getWhereClause() + " AND ACTIVE = ?");
                queryTeam.setWhereParams(ArrayUtils.add(queryTeam.getWhereParams(), typeValue));
            }
            queryTeam.order(String.format(" %s DESC",WiseTeamEntity.COLUMN.ID));
            return ao.findLogical(WiseTeamEntity.class,queryTeam);
        }else{
            // No member rows means no team query runs and an empty array is returned.
            return new WiseTeamEntity[0];
        }
    }

     /**
      * Returns a map with BEANS holding either one page of entities or all of them, and LENGTH
      * holding the count before paging.
      */
     private Map<String,Object> isPageOrNotPage(  PageRequest request,Boolean isPage, WiseTeamEntity[] entity){
        Map<String,Object> map = new HashMap<>();
        if (isPage){
            List<WiseTeamEntity> listEntity = Arrays.asList(entity);
            // PageHelper.listToPage picks the slice for the request; the slice is then rewrapped
            // with Pages.page using its total, or 0 when the total is null.
            Page<WiseTeamEntity> changeWiseTeamEntityPage = PageHelper.listToPage(listEntity, request);
            List<WiseTeamEntity> collect = new ArrayList<>(changeWiseTeamEntityPage.getValues());
            Page<WiseTeamEntity> page = Pages.page(collect,
                    Objects.nonNull(changeWiseTeamEntityPage.getTotal()) ? changeWiseTeamEntityPage.getTotal()
                            : 0, request);
            WiseTeamEntity[] es = new WiseTeamEntity[page.getValues().size()];
            for(int i=0;i<page.getValues().size();i++){
                es[i] = page.getValues().get(i);
            }
            // The page values are copied into a fresh array because getWiseTeamBeans casts BEANS
            // to WiseTeamEntity[].
            map.put(BEANS,es);
        }else {
            map.put(BEANS,entity);
        }
        // Example: 25 matching teams with a page of 10 store 10 entities under BEANS and 25 under
        // LENGTH.
        map.put(LENGTH,entity.length);
         return map;
     }

    @Override
    public WiseTeamEntity findOneTeamByName(WiseTeamBean bean) {
        // Exact name match; returns the first row found or null, which lets callers test whether a
        // name is already taken.
        WiseTeamEntity[] wiseTeamEntities = ao.findLogical(WiseTeamEntity.class,
                Query.select().where(WiseTeamEntity.COLUMN.NAME + " = ?", bean.getName()));
        if (wiseTeamEntities.length>0){
            return wiseTeamEntities[0];
        }
        return null;
    }

    /**
     * Builds one bean per team as seen by applicationUser; an empty array yields an empty list.
     */
    private List<WiseTeamBean> getWiseTeamBeans(WiseTeamEntity[] entities,ApplicationUser applicationUser){

        UserManager userManager = ComponentAccessor.getComponent(UserManager.class);

        List<WiseTeamBean> listBeans = new ArrayList<>();
        GroupManager gm = ComponentAccessor.getGroupManager();
        if (entities.length > 0) {
            for (WiseTeamEntity b : entities) {
                List<ProjectBean> listProBeans = new ArrayList<>();
                List<UserBean> listUserBeans = new ArrayList<>();
                List<String> listUserGroup = new ArrayList<>();
                WiseTeamBean bean = new WiseTeamBean();

                // Projects and members are fetched per team, so a list of N teams makes about 2N
                // service calls plus one manager lookup per project and member.
                WiseTeamProjectEntity[] projects =  wiseTeamProjectService.getProjects(Long.valueOf(b.getID()));
                WiseTeamUserEntity[] users = wiseTeamUserService.getUsers(Long.valueOf(b.getID()));
                for (WiseTeamProjectEntity p : projects){
                    ProjectManager pm = ComponentAccessor.getComponent(ProjectManager.class);
                    Project project = pm.getProjectObj(p.getProjectId());
                    // Project ids that Jira no longer resolves are skipped, so the bean lists only
                    // existing projects.
                    if (project!=null){
                        ProjectBean projectBean = ProjectConvert.convert2Bean(project);
                        listProBeans.add(projectBean);
                    }
                }
                // canManage starts false and is set once any member row grants manage rights to
                // this user; later rows cannot clear it.
                Boolean canManage = false;
                for (WiseTeamUserEntity u : users){
                    // Type 0 rows hold a user key; the row grants management when the key equals
                    // this user's key and authManager is 1.
                    if (u.getType() == 0){
                        if (u.getValue().equals(applicationUser.getKey())){
                            if (!canManage && u.getAuthManager() == 1 ) {
                                canManage = true;
                            }
                        }
                        // Every type 0 member is listed whether or not it matches the viewer; keys
                        // with no Jira user are skipped.
                        ApplicationUser user = userManager.getUserByKey(u.getValue());
                        if (user!=null){
                            UserBean userBean = UserConvert.convert2Bean(user);
                            listUserBeans.add(userBean);
                        }
                    }else if (u.getType() == 1){
                        Group group = gm.getGroup(u.getValue());
                        if (group!=null){
                            if (!canManage) {
                                if (gm.isUserInGroup(applicationUser, group) && u.getAuthManager() == 1) {
                                    canManage = true;
                                }
                            }
                            listUserGroup.add(group.getName());
                        }
                    }
                }
                bean.setCanManage(canManage);
                // The leader key is resolved to a user and converted whatever the lookup returns.
                ApplicationUser user = userManager.getUserByKey(b.getLeader());
                UserBean userBean = UserConvert.convert2Bean(user);
                bean.setId(Long.valueOf(b.getID()));;
                bean.setName(b.getName());
                bean.setDesc(b.getDesc());
                bean.setActive(b.getActive());
                bean.setCreatedTime(b.getCreateTime());
                bean.setCreator(b.getCreator());
                bean.setModifiedTime(b.getModifyTime());
                bean.setModifier(b.getModifier());
                bean.setUsers(listUserBeans);
                bean.setProject(listProBeans);
                bean.setUsersGroup(listUserGroup);
                bean.setLeader(b.getLeader());
                bean.setLeaderBean(userBean);
                // canCopy is true only when the viewer created the team.
                bean.setCanCopy(applicationUser.getKey().equals(b.getCreator()));
                listBeans.add(bean);
            }
        }
        return listBeans;
    }


    /**
     * Same enrichment as the array form, but for the logged-in user and reading the entities from
     * the BEANS entry of the map built by isPageOrNotPage.
     */
    private Map<String,Object> getWiseTeamBeans(Map<String,Object> map){
        WiseTeamEntity[] entities = (WiseTeamEntity[])map.get(BEANS);

        UserManager userManager = ComponentAccessor.getComponent(UserManager.class);

        List<WiseTeamBean> listBeans = new ArrayList<>();
        GroupManager gm = ComponentAccessor.getGroupManager();
        if (entities.length > 0) {
            for (WiseTeamEntity b : entities) {
                List<ProjectBean> listProBeans = new ArrayList<>();
                List<UserBean> listUserBeans = new ArrayList<>();
                List<String> listUserGroup = new ArrayList<>();
                WiseTeamBean bean = new WiseTeamBean();

                WiseTeamProjectEntity[] projects =  wiseTeamProjectService.getProjects(Long.valueOf(b.getID()));
                WiseTeamUserEntity[] users = wiseTeamUserService.getUsers(Long.valueOf(b.getID()));
                for (WiseTeamProjectEntity p : projects){
                    ProjectManager pm = ComponentAccessor.getComponent(ProjectManager.class);
                    Project project = pm.getProjectObj(p.getProjectId());
                    if (project!=null){
                        ProjectBean projectBean = ProjectConvert.convert2Bean(project);
                        listProBeans.add(projectBean);
                    }
                }
                Boolean canManage = false;
                for (WiseTeamUserEntity u : users){
                    if (u.getType() == 0){
                        // The logged-in user is fetched again for each member row and team rather
                        // than held in a local.
                        if (u.getValue().equals(DsdApp.getLoggedInUser().getKey())){
                            if (!canManage && u.getAuthManager() == 1 ) {
                                canManage = true;
                            }
                        }
                        ApplicationUser user = userManager.getUserByKey(u.getValue());
                        if (user!=null){
                            UserBean userBean = UserConvert.convert2Bean(user);
                            listUserBeans.add(userBean);
                        }
                    }else if (u.getType() == 1){
                        Group group = gm.getGroup(u.getValue());
                        if (group!=null){
                            if (!canManage) {
                                if (gm.isUserInGroup(DsdApp.getLoggedInUser(), group) && u.getAuthManager() == 1) {
                                    canManage = true;
                                }
                            }
                            listUserGroup.add(group.getName());
                        }
                    }
                }
                bean.setCanManage(canManage);
                ApplicationUser user = userManager.getUserByKey(b.getLeader());
                UserBean userBean = UserConvert.convert2Bean(user);
                bean.setId(Long.valueOf(b.getID()));;
                bean.setName(b.getName());
                bean.setDesc(b.getDesc());
                bean.setActive(b.getActive());
                bean.setCreatedTime(b.getCreateTime());
                bean.setCreator(b.getCreator());
                bean.setModifiedTime(b.getModifyTime());
                bean.setModifier(b.getModifier());
                bean.setUsers(listUserBeans);
                bean.setProject(listProBeans);
                bean.setUsersGroup(listUserGroup);
                bean.setLeader(b.getLeader());
                bean.setLeaderBean(userBean);
                bean.setCanCopy(DsdApp.getLoggedInUser().getKey().equals(b.getCreator()));
                listBeans.add(bean);
            }
        }
        // LENGTH is carried over unchanged, so it still counts all matches while BEANS now holds
        // the built beans of only the current page.
        Map<String,Object> map2 = new HashMap<>(2);
        map2.put(LENGTH,map.get(LENGTH));
        map2.put(BEANS,listBeans);
        return map2;
    }

    /**
     * 团队删除,逻辑删除
     */
    @Override
    public WiseTeamEntity deleteTeam(Long teamId) {
        // The team is loaded by its int id, flagged as deleted through deleteLogical and then
        // saved so the flag is written; the row itself stays in the table.
        WiseTeamEntity entity = super.get(teamId.intValue());
        super.deleteLogical(entity);
        entity.save();
        return entity;
    }

    /**
     * 团队保存
     */
    @Override
    public WiseTeamEntity saveWiseTeam(WiseTeamBean bean) {
        // An id of -1 marks a new team; any other id is loaded and overwritten.
        if(bean.getId() == -1){//新建
            DBParam[] teamParams = new DBParamBuilder()
                    .append(WiseTeamEntity.COLUMN.NAME, bean.getName())
                    .append(WiseTeamEntity.COLUMN.LEADER, bean.getLeader())
                    .append(WiseTeamEntity.COLUMN.DESC, bean.getDesc())
                    .append(WiseTeamEntity.COLUMN.ACTIVE, 1)
                    .append(WiseTeamEntity.COLUMN.MODIFIER, DsdApp.getLoggedInUser().getKey())
                    .append(WiseTeamEntity.COLUMN.MODIFY_TIME, new Date()).build();
            return ao.create(WiseTeamEntity.class,teamParams);
        }else {//编辑
            // The Long id goes through a string to become the int key Active Objects uses for this
            // entity.
            WiseTeamEntity entity = ao.get(WiseTeamEntity.class, Integer.parseInt(bean.getId() + ""));
            entity.setName(bean.getName());
            entity.setLeader(bean.getLeader());
            entity.setActive(bean.getActive());
            entity.setDesc(bean.getDesc());
            entity.setModifier(DsdApp.getLoggedInUser().getKey());
            entity.setModifyTime(new Date());
            entity.save();
            return entity;
        }
    }

    @Override
    public Boolean findReportByTeamId(Integer teamId) throws JSONException {
        // Only report settings whose TYPE is "teamBase" are examined.
        Query query = Query.select().where(String.format("%s = ?",ReportSettingEntity.COLUMN.TYPE),"teamBase");
        ReportSettingEntity[] entitys = ao.findLogical(ReportSettingEntity.class, query);
        for(ReportSettingEntity entity : entitys){
            // fieldContext must be JSON; "teamIds", if present, is a comma-separated string. A
            // malformed context propagates the declared JSONException.
            Object teamsObj = new JSONObject(entity.getFieldContext()).opt("teamIds");
            if (teamsObj != null){
                String[] teams = teamsObj.toString().split(",");
                // Tokens are compared whole and untrimmed: with teamIds "3,14", team 4 does not
                // match; with "3, 4", the token " 4" does not equal "4" either.
                if (Arrays.asList(teams).contains(teamId.toString())){
                    return true;
                }
            }
        }
        // False when no teamBase setting lists the team, including when no such setting exists.
        return false;
    }

    @Override
    public Boolean whetherOperateTeam(Long teamId) {
        // Loads, unpaged and unfiltered, every team the logged-in user reaches directly or through
        // a group, already enriched with canManage.
        Map<String, Object> wiseTiemEntityMap = getWiseTeamByUserKey(null, null, null, false);
        ArrayList<WiseTeamBean> beans = (ArrayList<WiseTeamBean>) wiseTiemEntityMap.get(BEANS);
        // Users allowed to view all teams may operate on any team, so the membership list is not
        // consulted.
        if(TeamAuthHelper.canViewAllTeams()){
            return true;
        }
        for (WiseTeamBean bean : beans){
            // The first bean whose id equals teamId decides the answer through its canManage flag;
            // a team the user does not reach gives false.
            if (bean.getId().equals(teamId)){
                return bean.getCanManage() || TeamAuthHelper.canViewAllTeams();
            }else if (null == teamId || "".equals(teamId.toString())){
                return TeamAuthHelper.canViewAllTeams();
            }
        }
        return false;
    }

    @Override
    public List<WiseTeamBean> findTeamAndTeamUserBean() {
        // Unlike the findLogical calls elsewhere, this uses ao.find and filters the DELETED flag
        // of both joined tables in its own WHERE clause.
        Query query = Query.select().alias(WiseTeamEntity.class, "T")
                .alias(WiseTeamUserEntity.class,"U")
                .join(WiseTeamEntity.class, "T.ID = U.TEAM_ID")
                .where(" T.DELETED = ? AND U.DELETED = ? ", false, false);
        WiseTeamUserEntity[] wiseTeamUserEntities = ao.find(WiseTeamUserEntity.class, query);
        // One bean per member row: a team with three members yields three beans sharing the team
        // fields, each with its own type, value and authView.
        return Arrays.stream(wiseTeamUserEntities).map(t -> {
            WiseTeamBean wiseTeamBean = new WiseTeamBean();
            wiseTeamBean.setId(t.getTeamId());
            // The team row is looked up again for every member row to copy its name, description,
            // leader and active state.
            WiseTeamEntity wiseTeamEntity = ao.getLogical(WiseTeamEntity.class,Integer.valueOf(t.getTeamId().toString()));
            wiseTeamBean.setName(wiseTeamEntity.getName());
            wiseTeamBean.setDesc(wiseTeamEntity.getDesc());
            wiseTeamBean.setLeader(wiseTeamEntity.getLeader());
            wiseTeamBean.setActive(wiseTeamEntity.getActive());
            wiseTeamBean.setType(t.getType());
            wiseTeamBean.setValue(t.getValue());
            wiseTeamBean.setAuthView(t.getAuthView());
            return wiseTeamBean;
        }).collect(Collectors.toList());
    }

    @Override
    public List<WiseTeamBean> findTeamAndTeamProjectBean() {
        // Same join pattern as findTeamAndTeamUserBean, pairing teams with their project rows
        // instead of member rows.
        Query query = Query.select().alias(WiseTeamEntity.class, "T")
                .alias(WiseTeamProjectEntity.class,"P")
                .join(WiseTeamEntity.class, "T.ID = P.TEAM_ID")
                .where(" T.DELETED = ? AND P.DELETED = ? ", false, false);
        WiseTeamProjectEntity[] wiseTeamProjectEntities = ao.find(WiseTeamProjectEntity.class, query);
        // One bean per project row: a team linked to two projects yields two beans differing only
        // in projectId.
        return Arrays.asList(wiseTeamProjectEntities).stream().map(t -> {
            WiseTeamBean wiseTeamBean = new WiseTeamBean();
            wiseTeamBean.setId(t.getTeamId());
            WiseTeamEntity wiseTeamEntity = ao.getLogical(WiseTeamEntity.class,Integer.valueOf(t.getTeamId().toString()));
            wiseTeamBean.setName(wiseTeamEntity.getName());
            wiseTeamBean.setDesc(wiseTeamEntity.getDesc());
            wiseTeamBean.setLeader(wiseTeamEntity.getLeader());
            wiseTeamBean.setProjectId(t.getProjectId());
            wiseTeamBean.setActive(wiseTeamEntity.getActive());
            return wiseTeamBean;
        }).collect(Collectors.toList());
    }

    @Override
    public List<WiseTeamBean> findWiseTeamNotProject() {
        // Team ids that have project rows are gathered as strings so they can be compared with the
        // int entity ids turned into strings below.
        List<String> ids = Arrays.stream(ao.findLogical(WiseTeamProjectEntity.class))
                .map(WiseTeamProjectEntity::getTeamId).map(String::valueOf).collect(Collectors.toList());
        WiseTeamEntity[] wiseTeamEntities = ao.findLogical(WiseTeamEntity.class);
        // Keeps only teams whose id has no project row; ids.contains scans the list for each team.
        return Arrays.stream(wiseTeamEntities).filter(t -> !ids.contains(String.valueOf(t.getID())))
                .map(WiseTeamConvert::convert2Bean).collect(Collectors.toList());
    }


}
