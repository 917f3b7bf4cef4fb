/*
 * Works out which projects a user is tied to, through TimeWise project roles, project leadership
 * or the project-administration permission. It also lists the users in a role and the leaders of a
 * project. Role lookups scan every project and test membership through ProjectRoleManager. Lead
 * lookups start from the projects the user leads. canExtendPermission reads a global setting on
 * each call; when that setting is on, getProjectsByLeader and getAllLeadersForProject widen their
 * results to users holding ADMINISTER_PROJECTS. Union results keep first-seen order and skip
 * projects already present.
 */
package com.prilano.plugin.teamBase.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionContext;
import com.atlassian.jira.permission.PermissionContextFactory;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.prilano.plugin.teamBase.ao.entity.GlobalSettingEntity;
import com.prilano.plugin.teamBase.constant.DsdConstants;
import com.prilano.plugin.teamBase.constant.GlobalSettingEnum;
import com.prilano.plugin.teamBase.rest.vo.UserBean;
import com.prilano.plugin.teamBase.service.GlobalSettingService;
import com.prilano.plugin.teamBase.util.DsdApp;
import com.prilano.plugin.teamBase.util.convert.UserConvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class FTSRoleManager {

	private final ProjectManager projectManager;
	private final GlobalSettingService globalSettingService;
    /**
     * This key drives the widening to project administrators wherever canExtendPermission is true.
     */
    private final ProjectPermissionKey projectPermissionKey = new ProjectPermissionKey(DsdConstants.PERMISSION_PROJECT_MANAGER);
    private final PermissionContextFactory permissionContextFactory;
	private final PermissionSchemeManager permissionSchemeManager;

	/**
	 * Jira managers come from ComponentAccessor; only the setting service is passed in.
	 */
	public FTSRoleManager(GlobalSettingService globalSettingService) {
		projectManager = ComponentAccessor.getProjectManager();
		permissionContextFactory = ComponentAccessor.getPermissionContextFactory();
		permissionSchemeManager = ComponentAccessor.getPermissionSchemeManager();
		this.globalSettingService = globalSettingService;
	}


	/**
	 * 查看角色 和 稽核角色属于当前用户的项目
	 * 并集
	 * @return
	 */
	public List<Project> getProjectsOfLoggedInUserByFtspm() {
		return getProjectsByProjectRole(DsdApp.getLoggedInUser(), DsdConstants.TIME_WISE_PROJECT_VIEW_ROLE, DsdConstants.TIME_WISE_PROJECT_APPROVER);
	}

	/**
	 * 获取稽核角色的项目
	 * @return
	 */
	public List<Project> getProjectsOfLoggedInUserByTwad(){
		// A null view role makes getProjectsByProjectRole skip that pass, so only approver-role
		// projects are returned.
		return getProjectsByProjectRole(DsdApp.getLoggedInUser(), null, DsdConstants.TIME_WISE_PROJECT_APPROVER);
	}

	/**
	 * 获取：查看角色 和 稽核角色 和 项目的负责人 的项目集合（并集）
	 * @return
	 */
	public List<Project> getProjectsOfLoggedInUserByViewAndApproverAndLead(){
		return getProjectsByLeaderAndRoles(DsdConstants.TIME_WISE_PROJECT_VIEW_ROLE, DsdConstants.TIME_WISE_PROJECT_APPROVER);
	}



	/**
	 * 获取用户具有该相应角色的项目
	 * 这里的角色 一定要 保证该用户 实际存在于  改角色中，即是该角色的用户，不是简单的只配置，而没有添加用户
	 * 取 角色的 并集
	 * @param role      角色名称
	 * @return
	 */
	public List<Project> getProjectsByRoles(String... role){
		return getProjectsByProjectRoles(DsdApp.getLoggedInUser(), role);
	}


	/**
	 * 获取登录用户作为 项目lead 的项目列表
	 * @return
	 */
	public List<Project> getProjectsByLeader(){
		return getProjectsByLeader(DsdApp.getLoggedInUser());
	}

	/**
	 * 获取用户作为 项目lead 的项目列表
	 * @return
	 */
	public List<Project> getProjectsByLeader(ApplicationUser user){
		//作为项目lead
		List<Project> projectList = Lists.newArrayList(ComponentAccessor.getProjectManager().getProjectsLeadBy(user));
		// With the extension on, projects the user administers are appended after the led ones,
		// skipping ids already present. For example, led {10,11} plus administered {11,12} gives
		// [10,11,12].
		if(canExtendPermission()){
			Map<Long,Project> existedProjectMap = Maps.newHashMap();
			projectList.forEach(p->{
				Project project = existedProjectMap.put(p.getId(),p);
			});
			PermissionManager permissionManager = ComponentAccessor.getComponent(PermissionManager.class);
			Collection<Project> managedProjectList = permissionManager.getProjects(projectPermissionKey, user);
			managedProjectList.forEach(p->{
				if(!existedProjectMap.containsKey(p.getId())){
					projectList.add(p);
				}
            });
		}
		return projectList;
	}

	/**
	 * 获取 指定的角色 和 项目lead 的项目列表， （求并集）
	 * @return
	 */
	public List<Project> getProjectsByLeaderAndRoles(String... roles){
		// Role projects come first. Led projects are appended only when List.contains, which uses
		// Project.equals, does not already find them.
		List<Project> resultList = getProjectsByRoles(roles);//roles的项目集合
		List<Project> fromLeaderList = getProjectsByLeader();//是lead的项目集合

		//添加roles中不包含的lead的项目
		fromLeaderList.forEach(project -> {
			if(!resultList.contains(project)){
				resultList.add(project);
			}
		});

		return resultList;
	}
	
	/**
	 * Returns true at the first led or extended-admin project with this id. Otherwise it falls
	 * back to Planner role membership on that project.
	 */
	public Boolean isLeaderOrPlanRole(ApplicationUser user, Long projectId){
		List<Project> projectList = getProjectsByLeader(user);
		for(Project p:projectList){
			if(p.getId().equals(projectId)){
				return true;
			}
		}

		Project project = projectManager.getProjectObj(projectId);
        ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
        ProjectRole projectRole = projectRoleManager.getProjectRole(DsdConstants.TIME_WISE_PROJECT_PLAN);

        return projectRoleManager.isUserInProjectRole(user, projectRole, project);
	}
	
	/**
	 * Any led or administered project settles the answer at once. Otherwise every project is
	 * checked for Planner membership, stopping at the first hit.
	 */
	public Boolean isLeaderOrPlanRoleForAllProject(ApplicationUser user){
		List<Project> projectList = getProjectsByLeader(user);
		if(projectList.size()>0){
			return true;
		}

		List<Project> allProjects = projectManager.getProjectObjects();
		for(Project p:allProjects){
			ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
			ProjectRole projectRole = projectRoleManager.getProjectRole(DsdConstants.TIME_WISE_PROJECT_PLAN);
			if(projectRoleManager.isUserInProjectRole(user, projectRole, p)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取用户具有该相应角色的项目（其实主要是 TWAD 的）
	 * 这里的角色 一定要 保证该用户 实际存在于  改角色中，即是该角色的用户，不是简单的只配置，而没有添加用户
	 * 取 查看角色 和 稽核角色 的并集
	 * @param user      用户
	 * @param projectRole    要检测匹配的角色
	 * @return
	 */
	private List<Project> getProjectsByProjectRole(ApplicationUser user, String projectRole, String auditorRole){
		// Every project is tested against each role, so the cost grows with the total number of
		// projects.
		List<Project> allProjects = projectManager.getProjectObjects();//所有的项目
		List<Project> list = new ArrayList<>();
		ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		//查看 角色
		if(projectRole != null){
			ProjectRole role = projectRoleManager.getProjectRole(projectRole);
			if(role != null){
				for (Project project : allProjects) {
					if (projectRoleManager.isUserInProjectRole(user, role, project)) {
						list.add(project);
					}
				}
			}
		}
		//稽核角色
		ProjectRole auditRole = projectRoleManager.getProjectRole(auditorRole);
		if(auditRole != null){
			allProjects.forEach(project -> {
				if(projectRoleManager.isUserInProjectRole(user, auditRole, project)){
					if(!list.contains(project)){
						list.add(project);
					}
				}
			});
		}


		return list;
	}

	private List<Project> getProjectsByProjectRoles(ApplicationUser user, String... roles){
		List<Project> resultList = new ArrayList<>();
		ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		// Null or empty role arguments return an empty list without loading any projects.
		if(!Objects.isNull(roles) && roles.length != 0){
			List<Project> allProjects = projectManager.getProjectObjects();//所有的项目
			Arrays.stream(roles).forEach(roleName -> {
				ProjectRole role = projectRoleManager.getProjectRole(roleName);
				// Role names that do not resolve are skipped silently; the remaining roles are
				// still applied.
				if(Objects.nonNull(role)){
					allProjects.forEach(project -> {
						if(projectRoleManager.isUserInProjectRole(user, role, project)){
							if(!resultList.contains(project)){
								resultList.add(project);
							}
						}
					});
				}
			});
		}
		return resultList;
	}


	/**
	 * 根据 角色ID 和 项目ID 查询相应的用户
	 * @param projectId     项目ID
	 * @param roleId    角色ID
	 * @return
	 */
	public List<UserBean> getProjectRoleByProjectIdAndRole(Long projectId, Long roleId){
		ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		ProjectRole projectRole = projectRoleManager.getProjectRole(roleId);//角色
		Project project = projectManager.getProjectObj(projectId);//项目
		// An unknown role or project id yields an empty list, never null.
		if(projectRole == null || project == null){
			return new ArrayList<>();
		}else{
			ProjectRoleActors projectRoleActors = projectRoleManager.getProjectRoleActors(projectRole, project);//根据项目和角色
            Set<ApplicationUser> users = projectRoleActors.getUsers();//该角色下的用户
			List<UserBean> userBeans = users.stream().map(e -> UserConvert.convert2Bean(e)).collect(Collectors.toList());
			return userBeans;
		}
	}

	/**
	 * 判断是否配置允许扩展权限配置
	*/
	public Boolean canExtendPermission(){
		GlobalSettingEntity globalSettingEntity = globalSettingService.getGlobalSettingByKey(GlobalSettingEnum.OPEN_MANAGE_PROJECT_PERMISSION.getKey());
		// The extension is on only when the setting row exists and its disabled flag is 0. A
		// missing row counts as off.
		return null != globalSettingEntity && globalSettingEntity.getDisabled() == 0;
	}
	
	/**
	 * 获取项目有权限的用户
	*/
	public Collection<ApplicationUser> getAllLeadersForProject(Project project){
		return getAllLeadersForProject(project, true);
	}

	/**
	 * 获取项目有权限的用户 (注意 同时添加了项目负责人)
	*/
	public Collection<ApplicationUser> getAllLeadersForProject(Project project, Boolean includeProjectManagedUser){
		// A set is used so that each user appears only once.
		Collection<ApplicationUser> users = Sets.newHashSet();
		if(null != project){
			ApplicationUser leader = project.getProjectLead();
			//是否允许扩展权限
			if(includeProjectManagedUser && canExtendPermission()){
				//管理项目权限上下文
				PermissionContext permissionContext = permissionContextFactory.getPermissionContext(project);
				if(null != permissionContext){
					users = permissionSchemeManager.getUsers(projectPermissionKey, permissionContext);
					// When the scheme returns administrators, the lead is added only if no user
					// has the same key. An empty result falls through to adding just the lead.
					if(users.size() > 0){
						//避免出现重复用户
						boolean existLeader = false;
						for(ApplicationUser u:users){
							if(u.getKey().equals(leader.getKey())){
								existLeader = true;
								break;
							}
						}
						if(!existLeader){
							users.add(leader);
						}
						return users;
					}
					users.add(leader);
				}
			}else{
				// When the extension is off or not requested, only the project lead is returned.
				users.add(leader);
			}
		}

		// A null project yields an empty set.
		return users;
	}
	
	

}
