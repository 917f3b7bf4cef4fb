/*
 * Permission helpers for teams, all based on the logged-in user from DsdApp. One method checks a
 * global permission, and one marks which team beans the current user may copy. The largest maps
 * each project linked to a team to a list of member user keys, narrowed for the current user. It
 * first expands team members, turning group entries into their users, and then limits each
 * project's list using the projects FTSRoleManager returns for the user and each member's authView
 * flag.
 */
package com.prilano.plugin.teamBase.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamProjectEntity;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamUserEntity;
import com.prilano.plugin.teamBase.manager.FTSRoleManager;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamBean;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamUserBean;
import com.prilano.plugin.teamBase.service.WiseTeamProjectService;
import com.prilano.plugin.teamBase.service.WiseTeamUserService;
import com.prilano.plugin.teamBase.util.convert.WiseTeamUserConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class TeamAuthHelper {

    /**
     * 当前用户是否有权限查看所有团队
     * @return
     */
    public static Boolean canViewAllTeams(){
        // 团队管理员是所有团队的管理员
        GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
        return
                globalPermissionManager.hasPermission(GlobalPermissionKey.of("GLOBAL_TEAM_ADMINISTRATORS"), DsdApp.getLoggedInUser());
    }

    /**
     * 根据当前用户对设置标志位，代表是否可以进行此操作
     *
     * @param teamBeanList
     */
    public static void handleTeamsForManage(List<WiseTeamBean> teamBeanList){
        if(null != teamBeanList){
            String currentUserKey = DsdApp.getLoggedInUser().getKey();
            teamBeanList.forEach(t -> {
                // canCopy is set to true when the bean's creator equals the current user's key and
                // to false otherwise; a null list is ignored.
                boolean isCreator = Objects.equals(currentUserKey,t.getCreator());
                t.setCanCopy(isCreator);
            });
        }
    }

    public static Map<Long,List<String>> teamLogViewUsersByTeamId(Long teamId){
        WiseTeamUserService wiseTeamUserService = DsdApp.getBean(WiseTeamUserService.class);
        WiseTeamProjectService wiseTeamProjectService = DsdApp.getBean(WiseTeamProjectService.class);
        FTSRoleManager ftsRoleManager = DsdApp.getBean(FTSRoleManager.class);
        GroupManager gm = ComponentAccessor.getGroupManager();
        WiseTeamUserEntity[] userEntities = wiseTeamUserService.getUsers(teamId);
        List<WiseTeamUserBean> wiseTeamUserBeanList = new ArrayList<>();
        for(WiseTeamUserEntity userEntity :userEntities){
            // Type 0 entries are single users whose value is kept as stored. Type 1 entries name a
            // group, and each group member becomes its own bean with its value set to that user's
            // key. Other types are skipped, and a user reached both ways appears more than once.
            if(userEntity.getType() == 0 ) {
                wiseTeamUserBeanList.add(WiseTeamUserConvert.convert2Bean(userEntity));
            } else if (userEntity.getType() == 1){
                //获取用户组的用户
                gm.getUsersInGroup(userEntity.getValue()).forEach( u -> {
                    WiseTeamUserBean wiseTeamUserBean1 = WiseTeamUserConvert.convert2Bean(userEntity);
                    wiseTeamUserBean1.setValue(u.getKey());
                    wiseTeamUserBeanList.add(wiseTeamUserBean1);
                });
            }
        }
        Map<Long,List<String>> projectIdOfUserKayListMap = new HashMap<>();
        ApplicationUser loggedInUser = DsdApp.getLoggedInUser();
        Set<String> user = new HashSet<>();
        if (loggedInUser!=null){
            WiseTeamProjectEntity[] projects = wiseTeamProjectService.getProjects(teamId);
            // Ids of the projects FTSRoleManager returns for the current user as viewer, approver
            // or lead. If a project is in this list, the restriction below does not apply to it.
            List<Long> projectIdList = ftsRoleManager.getProjectsOfLoggedInUserByViewAndApproverAndLead().stream().map(Project::getId).collect(Collectors.toList());
            for (WiseTeamProjectEntity project: projects){
                List<String> userKeyList = new ArrayList<>();
                for (WiseTeamUserBean wiseTeamUserBean:wiseTeamUserBeanList){
                    user.add(wiseTeamUserBean.getValue());
                    // The list is cut down when the loop reaches the current user's own entry, the
                    // project is not in projectIdList and authView is 0. Then the list is reset to
                    // the user's key alone and the member loop stops. Otherwise every member key
                    // is kept.
                    if (wiseTeamUserBean.getValue().equals(loggedInUser.getKey()) && !projectIdList.contains(project.getProjectId()) && wiseTeamUserBean.getAuthView() == 0){
                        userKeyList.clear();
                        userKeyList.add(loggedInUser.getKey());
                        projectIdOfUserKayListMap.put(project.getProjectId(),userKeyList);
                        break;
                    }
                    userKeyList.add(wiseTeamUserBean.getValue());
                }
               // Stores the list for the project. In the restricted case this puts the same
               // single-key list again.
               projectIdOfUserKayListMap.put(project.getProjectId(),userKeyList);
            }
            //当前用户不在团队中时不返回任何项目
            if (!user.contains(loggedInUser.getKey())){
                projectIdOfUserKayListMap.clear();
            }
        }
       return projectIdOfUserKayListMap;
    }

}
