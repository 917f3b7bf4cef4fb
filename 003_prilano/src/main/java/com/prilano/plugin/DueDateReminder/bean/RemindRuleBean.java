/*
 * Mutable holder for a remind rule's settings and audit fields. Construction stamps the current
 * time as the create date and, when someone is logged in, that user's key as the creator.
 */
package com.prilano.plugin.DueDateReminder.bean;

import com.atlassian.confluence.user.ConfluenceUser;
import com.prilano.confluence.plugin.common.core.DsdApp;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType
public class RemindRuleBean {
    private int id;
    private Integer advanceRemind;
    private Integer advanceRemindType;
    private String appointedDay;
    private int enableRepeat;
    private Integer apartTime;
    private int type;
    private String creator;
    private Date createDate;
    private String modifier;
    private Date modifyDate;
    private int permission;

    public RemindRuleBean(){
        // Permission starts at 0. The other int fields also default to 0 and the Integer fields to
        // null.
        this.permission = 0;
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        if(loggedInUser != null) {
            this.creator = loggedInUser.getKey().getStringValue();
        }
        this.createDate = new Date();
    }
}
