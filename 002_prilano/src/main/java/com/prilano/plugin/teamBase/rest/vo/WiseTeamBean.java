/*
 * Carries one team to and from the REST layer: identity, leader, type and access values,
 * creator/modifier fields, two permission flags, and the team's members, groups and projects as
 * lists. Most fields are public and also have plain accessors, so a field write and a setter call
 * have the same effect. Nothing validates or links fields; setting leader, for example, leaves
 * leaderBean unchanged. Every field is a wrapper or reference and starts null.
 */
package com.prilano.plugin.teamBase.rest.vo;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType
public class WiseTeamBean {
    //team id
    public Long id;

    public String name;

    public String leader;

    /**
     * Unlike the other fields this one is package-private, so code outside this package reaches
     * the leader's UserBean only through getLeaderBean and setLeaderBean.
     */
    UserBean leaderBean;

    public String desc;
    /**
     * team type
     */
    public Integer type;
    /*
     * value: the associated values, separated by commas
     */
    public String value;

    public Integer authView;

    public Integer active;

    public Date createdTime;

    public String creator;

    public Date modifiedTime;

    public String modifier;

    /**
     * Boolean wrappers: null means the flag was never set, so unboxing without a null check throws
     * NullPointerException.
     */
    public Boolean canCopy;

    public Boolean canManage;
    /**
     * existing addition project
     */
    public Long projectId;
    /**
     * users list
     */
    public List<UserBean> users;
    /***
     * users group
     */
    public List<String> usersGroup;
    /**
     * existing addition project
     */
    public List<ProjectBean> project;


    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLeader() {
        return leader;
    }

    public UserBean getLeaderBean() {
        return leaderBean;
    }

    public String getDesc() {
        return desc;
    }

    public Integer getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Integer getAuthView() {
        return authView;
    }

    public Integer getActive() {
        return active;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public String getCreator() {
        return creator;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public String getModifier() {
        return modifier;
    }

    public Boolean getCanCopy() {
        return canCopy;
    }

    public Boolean getCanManage() {
        return canManage;
    }

    public Long getProjectId() {
        return projectId;
    }

    /**
     * The list is returned by reference, not copied, so adding to or clearing the returned list
     * changes this bean's own state.
     */
    public List<UserBean> getUsers() {
        return users;
    }
    public List<String> getUsersGroup() {
        return usersGroup;
    }
    public List<ProjectBean> getProject() {
        return project;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLeader(String leader) {
        this.leader = leader;
    }

    public void setLeaderBean(UserBean leaderBean) {
        this.leaderBean = leaderBean;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAuthView(Integer authView) {
        this.authView = authView;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public void setCanCopy(Boolean canCopy) {
        this.canCopy = canCopy;
    }

    public void setCanManage(Boolean canManage) {
        this.canManage = canManage;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show through
     * getUsers; setUsersGroup and setProject behave the same way.
     */
    public void setUsers(List<UserBean> users) {
        this.users = users;
    }

    public void setUsersGroup(List<String> usersGroup) {
        this.usersGroup = usersGroup;
    }

    public void setProject(List<ProjectBean> project) {
        this.project = project;
    }
}
