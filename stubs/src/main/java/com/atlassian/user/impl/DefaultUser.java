/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.user.impl;

import com.atlassian.user.User;

import java.util.Date;

/** A user not yet stored: the fields a caller sets before handing it to the user accessor. */
public class DefaultUser implements User {
    private String name;
    private String fullName;
    private String email;
    private String password;
    private Date created;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
