/*
 * Template parameters collected both as typed fields and as entries of the map itself, so the
 * object can be passed wherever a String-to-Object context map is expected. Each setter writes its
 * field and then puts the same value under a key spelled like the field, for example "pageUrl".
 * The getters read only the fields, so the two views agree only while values go in through the
 * setters.
 */
package com.prilano.plugin.DueDateReminder.bean.black;

import com.atlassian.confluence.user.ConfluenceUser;
import com.prilano.plugin.DueDateReminder.manager.DsdTempHelper;

import java.util.HashMap;

import lombok.Getter;

/**
 * @ Title ReminderContextBean
 * @ Description 返回模板参数context
 */
public class ReminderContextBean extends HashMap<String,Object> {
    /**
     * Only getters are generated for these fields; writes go through the hand-written setters
     * below so the map entry is kept in step.
     */
    @Getter
    private String type;
    @Getter
    private String fullName;
    @Getter
    private String space;
    @Getter
    private String spaceUrl;
    @Getter
    private String page;
    @Getter
    private String pageUrl;
    @Getter
    private String baseUrl;
    @Getter
    private String dueDate;
    @Getter
    private String remarks;
    @Getter
    private String action;
    @Getter
    private String suffix;
    @Getter
    private String dataColumn;

    @Getter
    private ConfluenceUser  user;
    @Getter
    private DsdTempHelper dsdTempHelper;

    /**
     * Calling a setter again replaces the earlier map entry, and a null argument is stored as a
     * null value under its key rather than removing the key.
     */
    public void setType(String type) {
        this.type=type;
        this.put("type",type);
    }

    public void setSpace(String space) {
        this.space = space;
        this.put("space",space);
    }

    public void setUser(ConfluenceUser user) {
        this.user = user;
        this.put("user",user);
    }

    public void setPage(String page) {
        this.page = page;
        this.put("page",page);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        this.put("baseUrl",baseUrl);
    }

    public void setSpaceUrl(String spaceUrl) {
        this.spaceUrl = spaceUrl;
        this.put("spaceUrl",spaceUrl);
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
        this.put("pageUrl",pageUrl);
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
        this.put("dueDate",dueDate);
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
        this.put("remarks",remarks);
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
        this.put("fullName",fullName);
    }

    public void setAction(String action) {
        this.action = action;
        this.put("action",action);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        this.put("suffix",suffix);
    }

    public void setDataColumn(String dataColumn) {
        this.dataColumn = dataColumn;
        this.put("dataColumn",dataColumn);
    }

    /**
     * The helper object itself, not a copy, goes into the map, so template code reading the
     * "dsdTempHelper" key gets the same instance as getDsdTempHelper.
     */
    public void setDsdTempHelper(DsdTempHelper dsdTempHelper) {
        this.dsdTempHelper = dsdTempHelper;
        this.put("dsdTempHelper",dsdTempHelper);
    }
}
