/*
 * Holds one user's key, avatar, names, email and two status flags as a plain mutable bean; every
 * field starts null, changes only through its setter, and each getter returns the stored value
 * with no checks or defaults. WiseTeamBean holds one UserBean for a leader and a list of them as
 * members.
 */
package com.prilano.plugin.teamBase.rest.vo;

import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With no value given, this annotation uses the JAXB default access type, which binds public
 * getter/setter pairs and public fields; every field here is private, so only the accessor pairs
 * are bound.
 */
@XmlAccessorType
public class UserBean {
    /**
     * jira user key
     */
    private String userKey;
    /**
     * jira avatar url
     */
    private String avatar;
    /**
     * jira user userName
     */
    private String userName;
    /**
     * jira user displayName
     */
    private String displayName;
    /**
     * jira user emailAddress
     */
    private String emailAddress;
    /**
     * whether the user is active
     */
    private Boolean isActive;
    /**
     * whether the user is disabled
     */
    private Boolean isNotEnabled;

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Both status flags are Boolean wrappers, so null (never set) is a third state beside true and
     * false; unboxing without a null check throws NullPointerException.
     */
    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public void setIsNotEnabled(Boolean isNotEnabled) {
        this.isNotEnabled = isNotEnabled;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean getIsNotEnabled() {
        return isNotEnabled;
    }
}
