/*
 * Links one team id to a String value tagged by an Integer type, with two Integer authority values
 * and creator/modifier fields. It mirrors the value, type and authView fields of WiseTeamBean and
 * adds authManager. The fields are public and have matching accessors, so both routes read and
 * write the same storage.
 */
package com.prilano.plugin.teamBase.rest.vo;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType
public class WiseTeamUserBean {
    public Long teamId;
    public String value;
    public Integer type;
    /**
     * Both authority values are Integer wrappers, so an unset one is null rather than zero;
     * unboxing it into int without a check throws NullPointerException.
     */
    public Integer authView;
    public Integer authManager;
    /**
     * Nothing fills these creator/modifier fields automatically; they stay null until a caller
     * sets them.
     */
    public Date createdTime;
    public String creator;
    public Date modifiedTime;
    public String modifier;

    public Long getTeamId() {
        return teamId;
    }

    public String getValue() {
        return value;
    }

    public Integer getType() {
        return type;
    }

    public Integer getAuthView() {
        return authView;
    }

    public Integer getAuthManager() {
        return authManager;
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
        this.teamId = teamId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setAuthView(Integer authView) {
        this.authView = authView;
    }

    public void setAuthManager(Integer authManager) {
        this.authManager = authManager;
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
