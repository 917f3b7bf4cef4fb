/*
 * Stores and reads team membership rows through Active Objects. Each row links a team ID to a
 * value, plus view and manager flags; the value is a user key when the type is 0 and a group name
 * otherwise. Lookups from a team to its users expand group rows through Jira's GroupManager.
 * Lookups from a user or groups to teams go through querySelect, which turns matching rows into a
 * list of team IDs and then loads those teams. save and delete both find an existing row by its
 * team ID and value through getWiseTeamUser, so that pair acts as the row's identity.
 */
package com.prilano.plugin.teamBase.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Maps;
import com.prilano.jira.plugin.common.ao.DBParamBuilder;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamUserEntity;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamBean;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamUserBean;
import com.prilano.plugin.teamBase.service.WiseTeamUserService;
import com.prilano.plugin.teamBase.service.base.BaseService;
import com.prilano.plugin.teamBase.util.convert.WiseTeamConvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the name wiseTeamUserService and exported as a service for the
 * WiseTeamUserService interface.
 */
@ExportAsService(WiseTeamUserService.class)
@Named("wiseTeamUserService")
public class WiseTeamUserServiceImpl extends BaseService<WiseTeamUserEntity> implements WiseTeamUserService {

    private static final Logger log = LoggerFactory.getLogger(WiseTeamUserServiceImpl.class);

    /**
     * Taken once from ComponentAccessor when the instance is built, not injected. It turns user
     * keys into ApplicationUser objects.
     */
    private final UserManager userManager = ComponentAccessor.getUserManager();

    @Inject
    public WiseTeamUserServiceImpl(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    @Override
    public WiseTeamUserEntity[] getUsers(Long id) {
        Query query = Query.select().where(String.format("%s = ?",WiseTeamUserEntity.COLUMN.TEAM_ID), id);
        return ao.findLogical(WiseTeamUserEntity.class, query);
    }

    @Override
    public Map<String, Boolean> getUserKeys(Integer teamId) {
        Map<String,Boolean> resultMap = Maps.newHashMap();
        GroupManager groupManager = ComponentAccessor.getGroupManager();
        WiseTeamUserEntity[] teamUserEntities = this.getUsers(teamId.longValue());
        Arrays.stream(teamUserEntities).forEach(s -> {
            // Only an authView of exactly 1 counts as view permission; any other number gives
            // false.
            Boolean viewAuth = s.getAuthView()==1;

            // Type 0 means the value is itself a user key; every other type is treated as a group
            // name.
            if(s.getType().intValue() ==0){
            	Boolean userCanView = resultMap.get(s.getValue());
            	if(null == userCanView || !userCanView)
            		resultMap.put(s.getValue(), viewAuth) ;
            }
            else{
            	// Group membership is read from Jira on each call, so changes to the group show
            	// without touching the stored rows.
            	Collection<ApplicationUser> users = groupManager.getUsersInGroup(s.getValue());
                for(ApplicationUser u : users){
                	Boolean userCanView = resultMap.get(u.getKey());
                	if(null != userCanView && userCanView)
                		continue;
                	resultMap.put(u.getKey(), viewAuth) ;
                }
            }
        });

        return resultMap;
    }

    @Override
    public List<ApplicationUser> getUsersByTeamId(Integer teamId) {
        GroupManager groupManager = ComponentAccessor.getGroupManager();
        WiseTeamUserEntity[] teamUserEntities = this.getUsers(teamId.longValue());
        List<ApplicationUser> applicationUsers = new ArrayList<ApplicationUser>();

        for(WiseTeamUserEntity s : Arrays.asList(teamUserEntities)){
            if(s.getType().intValue() ==0){
                applicationUsers.add(userManager.getUserByKey(s.getValue()));
            }
            else{
                Collection<ApplicationUser> users = groupManager.getUsersInGroup(s.getValue());
                for(ApplicationUser u : users){
                    // Each group member is fetched again by key through UserManager instead of
                    // being added as the group lookup returned it.
                    applicationUsers.add(userManager.getUserByKey(u.getKey()));
                }
            }
        }
        return applicationUsers;
    }

    @Override
    public WiseTeamUserEntity save(WiseTeamUserBean bean) {
        WiseTeamUserEntity wiseTeamUser = getWiseTeamUser(bean);
        if(wiseTeamUser != null && bean.getTeamId() != null){
            // The row is reloaded by primary key, so the update and save run on the entity fetched
            // by ID.
            WiseTeamUserEntity entity = ao.get(WiseTeamUserEntity.class, wiseTeamUser.getID());
            entity.setTeamId(bean.getTeamId());
            entity.setValue(bean.getValue());
            entity.setType(bean.getType());
            entity.setAuthView(bean.getAuthView());
            entity.setAuthManager(bean.getAuthManager());
            entity.save();
            return entity;
        }
        // DBParamBuilder gathers the column and value pairs into the DBParam array that ao.create
        // takes.
        DBParam[] teamParams = new DBParamBuilder()
                .append(WiseTeamUserEntity.COLUMN.TEAM_ID, bean.getTeamId())
                .append(WiseTeamUserEntity.COLUMN.VALUE, bean.getValue())
                .append(WiseTeamUserEntity.COLUMN.TYPE, bean.getType())
                .append(WiseTeamUserEntity.COLUMN.AUTH_VIEW, bean.getAuthView())
                .append(WiseTeamUserEntity.COLUMN.AUTH_MANAGER, bean.getAuthManager())
                .build();

        return ao.create(WiseTeamUserEntity.class,teamParams);
    }

    @Override
    public void delete(WiseTeamUserBean bean) {
        WiseTeamUserEntity entity = getWiseTeamUser(bean);
        if(entity != null){
            WiseTeamUserEntity wiseTeamUserEntity = ao.get(WiseTeamUserEntity.class, entity.getID());
            // If the row vanishes between the lookup and the reload, this throws
            // IllegalArgumentException instead of passing null to ao.delete.
            if(wiseTeamUserEntity == null){
                throw new IllegalArgumentException("没有该 WiseTeamUse");
            }
            ao.delete(wiseTeamUserEntity);
        }
    }

    @Override
    public List<Integer> findWiseTeamByKey(String key) {

        WiseTeamEntity[] entitieByUser = this.querySelect(1, key);
        Set<WiseTeamEntity> entitieByGroup = this.findGroupByUser(1, key);
        Set<WiseTeamEntity> entitySet = new HashSet<>();
        entitySet.addAll(Arrays.asList(entitieByUser));
        entitySet.addAll(entitieByGroup);
        return entitySet.stream().map(WiseTeamEntity::getID).collect(Collectors.toList());
    }


    /**
     * 根据用户查询所属组的班组
     * @param typeValue 班组状态(任务关联的班组，必须是活跃状态)
     * @param key 用户key
     */
    private Set<WiseTeamEntity> findGroupByUser(Integer typeValue, String key) {
        // A key matching no Jira user gives an empty set, so callers need no null check. Otherwise
        // querySelect runs once per group of the user.
        ApplicationUser userByKey = userManager.getUserByKey(key);
        if(userByKey == null){
            return Collections.emptySet();
        }
        Collection<Group> groupsForUser = ComponentAccessor.getGroupManager().getGroupsForUser(userByKey);
        Set<WiseTeamEntity> teamForGroupSet = new HashSet<>();
        groupsForUser.forEach(g -> {
            WiseTeamEntity[] entities = this.querySelect(typeValue, g.getName());
            teamForGroupSet.addAll(Arrays.asList(entities));
        });
        return teamForGroupSet;
    }

    /**
     * 根据组查询所属的班组
     * @param typeValue 班组状态(任务关联的班组，必须是活跃状态)
     * @param groups 组
     */
    private Set<WiseTeamEntity> findGroupByUser(Integer typeValue, Collection<Group> groups) {
        // An empty collection returns an immutable empty set at once.
        if(groups.isEmpty()){
            return Collections.emptySet();
        }
        Set<WiseTeamEntity> teamForGroupSet = new HashSet<>();
        groups.forEach(g -> {
            WiseTeamEntity[] entities = this.querySelect(typeValue, g.getName());
            teamForGroupSet.addAll(Arrays.asList(entities));
        });
        return teamForGroupSet;
    }

    /**
     * Finds teams that have a membership row whose VALUE equals the given string, in two queries.
     * It first collects the team IDs of those rows, then loads the teams with those IDs in
     * descending ID order. The row type is not checked, so the string may be a user key or a group
     * name. If no row matches, an empty array is returned without the second query.
     */
    public WiseTeamEntity[] querySelect(Integer typeValue, String userKey){
        Query query = Query.select().where(String.format("%s = ? ",WiseTeamUserEntity.COLUMN.VALUE),userKey);
        WiseTeamUserEntity[] userEntities = ao.findLogical(WiseTeamUserEntity.class, query);
        List<Long> teamIds = new ArrayList<>();
        for(WiseTeamUserEntity u: userEntities){
            teamIds.add(u.getTeamId());
        }
        if(!teamIds.isEmpty()){
            // The IDs are written into the SQL as a comma list: for rows with team IDs 3 and 7,
            // the clause becomes ID in (3,7).
            String teamIdsJoin = StringUtils.join(teamIds, ",");
            Query queryTeam;
            if(StringUtils.isNotEmpty(teamIdsJoin)){
                queryTeam = Query.select().where(String.format("%s in (%s)",WiseTeamEntity.COLUMN.ID,teamIdsJoin));
            }else{
                queryTeam = Query.select();
            }
            // Only 1 or 2 adds an ACTIVE filter, bound as an extra parameter; null or any other
            // value returns teams in every state. With 1, the example clause becomes ID in (3,7)
            // AND ACTIVE = ? with the parameter 1.
            if(Objects.nonNull(typeValue) && (typeValue ==1 || typeValue ==2)){
                queryTeam.setWhereClause(queryTeam.getWhereClause()+" AND ACTIVE = ?");
                queryTeam.setWhereParams(ArrayUtils.add(queryTeam.getWhereParams(),typeValue));
            }
            queryTeam.order(String.format(" %s DESC",WiseTeamEntity.COLUMN.ID));
            return ao.findLogical(WiseTeamEntity.class, queryTeam);
        }
        return new WiseTeamEntity[0];
    }

    @Override
    public List<WiseTeamBean> findWiseTeamByGroup(Collection<Group> groups) {
        Set<WiseTeamEntity> entitieByGroup = this.findGroupByUser(1, groups);
        return entitieByGroup.stream().map(WiseTeamConvert::convert2Bean).collect(Collectors.toList());
    }

    /**
     * Returns the first row found for the bean's team ID and value, or null when none exists. save
     * and delete both rely on this lookup.
     */
    private WiseTeamUserEntity getWiseTeamUser(WiseTeamUserBean bean){
        Query query = Query.select().where(String.format("%s = ? AND %s = ?",
                WiseTeamUserEntity.COLUMN.TEAM_ID,WiseTeamUserEntity.COLUMN.VALUE), bean.getTeamId(), bean.getValue());
        WiseTeamUserEntity[] entities = ao.findLogical(WiseTeamUserEntity.class, query);
        if(entities.length>0){
            return entities[0];
        }
        return null;
    }
}
