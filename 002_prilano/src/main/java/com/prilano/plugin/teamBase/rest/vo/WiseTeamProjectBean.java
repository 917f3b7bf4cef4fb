/*
 * Pairs one team id with one project id and adds a description, an Integer active value, and
 * creator/modifier strings with their Date fields. Every field starts null and changes only
 * through a setter or a direct write to the public field.
 */
package com.prilano.plugin.teamBase.rest.vo;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType
public class WiseTeamProjectBean {
    public Long TeamId;

    public Long projectId;

    public String desc;

    public Integer active;

    public Date createdTime;

    public String creator;

    public Date modifiedTime;

    public String modifier;


    public Long getTeamId() {
        return TeamId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getDesc() {
        return desc;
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

    public void setTeamId(Long teamId) {
        // The parameter teamId differs from the field TeamId only by case, so this bare assignment
        // writes the field; renaming the parameter to TeamId without adding this. would turn it
        // into a self-assignment.
        TeamId = teamId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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
}
