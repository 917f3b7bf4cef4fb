/*
 * Lists the projects the logged-in user may reach as ProjectBean objects, optionally filtered by a
 * fragment of the name or key. getProjects relies on getValidProjects. That method merges the
 * projects granted by browse permission with those granted by project-administration permission.
 * handleProjects removes duplicates by id, using a set shared across both calls. The Jira
 * permission manager is fetched once, in the constructor.
 */
package com.prilano.plugin.teamBase.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilano.plugin.teamBase.constant.DsdConstants;
import com.prilano.plugin.teamBase.rest.vo.ProjectBean;
import com.prilano.plugin.teamBase.util.DsdApp;
import com.prilano.plugin.teamBase.util.convert.ProjectConvert;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @Description 获取项目信息 及 相关
 */
@Service
public class DsdProjectManager {

    private final static Logger log = LoggerFactory.getLogger(DsdProjectManager.class);

    private final PermissionManager permissionManager;
    /**
     * Permission keys are built from the DsdConstants names and reused for every lookup.
     */
    private ProjectPermissionKey managerPermissionKey = new ProjectPermissionKey(DsdConstants.PERMISSION_PROJECT_MANAGER);
    private ProjectPermissionKey browsePermissionKey = new ProjectPermissionKey(DsdConstants.PERMISSION_BROWSE_PROJECTS);



    public DsdProjectManager() {
        permissionManager = ComponentAccessor.getPermissionManager();
    }


    /**
     * 获取登录用户的项目列表
     * 根据项目名或key 查询相关项目数据
     * @param nameOrKey 项目名或key
     * @return
     */
    public List<ProjectBean> getProjects(String nameOrKey){
        try {
            List<ProjectBean> results = Lists.newArrayList();

            // A null or empty term means no filter. Otherwise the term is upper-cased.
            boolean isAll = StringUtils.isEmpty(nameOrKey);
            if(!isAll){ //如果不是查询全部
                nameOrKey = nameOrKey.toUpperCase();
            }
            String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);

            List<Project> projects = this.getValidProjects();
            for(Project p : projects){
                // The name is upper-cased before the contains check, but the key is compared as
                // stored. For example, "hr" becomes "HR" and matches the name "Hr Portal" or the
                // key "HRP".
                if(isAll || p.getName().toUpperCase().contains(nameOrKey) || p.getKey().contains(nameOrKey)){
                    ProjectBean projectBean = ProjectConvert.convert2Bean(p);
                    // The configured Jira base URL is prefixed to whatever icon value the
                    // converter set.
                    projectBean.setIcon(baseUrl + projectBean.getIcon());
                    results.add(projectBean);
                }
            }
            return results;
        }catch(Exception e) {
            // The exception itself is not logged here; it is rethrown unchanged to the caller.
            log.error("根据名称或 key 查询项目失败！");
            throw e;
        }
    }




    /**
     * 获取有效的项目
     * 查看权限&管理项目权限
     * @return
     */
    private List<Project> getValidProjects() {
        List<Project> results = Lists.newArrayList();

        //获取当前登录人
        ApplicationUser currentUser = DsdApp.getLoggedInUser();
        // This one id set is passed to both handleProjects calls, so a project granted by both
        // permissions is added only once.
        Set<Long> projectIdSet = Sets.newHashSet();

        // Look up each project the user has the BROWSE_PROJECTS permission for
        this.handleProjects(results, projectIdSet,
                permissionManager.getProjects(browsePermissionKey, currentUser));

        // Look up each project the user has the ADMINISTER_PROJECTS permission for
        this.handleProjects(results, projectIdSet,
                permissionManager.getProjects(managerPermissionKey, currentUser));

        // Browse-permission projects come first, followed by any projects reachable only through
        // admin permission.
        return results;
    }


    /**
     * 处理查询到的项数据
     * @param targetList
     * @param projectIdSet
     * @param projects  查询到的项目数据集
     */
    private void handleProjects(List<Project> targetList, Set<Long> projectIdSet, Collection<Project> projects) {
        // A project is appended only the first time its id is seen, and the id is recorded at the
        // same moment.
        for (Project p : projects) {
            if(!projectIdSet.contains(p.getId())){
                targetList.add(p);
                projectIdSet.add(p.getId());
            }
        }
    }



}
