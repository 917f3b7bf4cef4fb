/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugins.tasklist;

import java.util.Date;

/** An inline task of a page: its body (storage format), assignee (user key), due date and status. */
public class Task {
    private long id;
    private long contentId;
    private String body;
    private String assignee;
    private String creator;
    private Date dueDate;
    private Date createDate;
    private TaskStatus status = TaskStatus.UNCHECKED;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The id of the page the task is on. */
    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }
}
