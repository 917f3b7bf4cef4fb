package com.prilano.plugin.DueDateReminder.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Generated;

/**
 * @ Title UserGroupBean
 */
@XmlAccessorType
public class UserGroupBean {

    private List<String> user;
    private List<String> group;

    @Generated
    public List<String> getUser() {
        return this.user;
    }

    @Generated
    public List<String> getGroup() {
        return this.group;
    }

    @Generated
    public void setUser(List<String> user) {
        this.user = user;
    }

    @Generated
    public void setGroup(List<String> group) {
        this.group = group;
    }
}
