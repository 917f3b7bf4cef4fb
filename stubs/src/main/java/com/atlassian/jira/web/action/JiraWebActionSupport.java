/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.web.action;

/** Base of the host's web actions; the host calls {@link #execute()} and renders the view of the result. */
public class JiraWebActionSupport {
    public static final String SUCCESS = "success";

    public String execute() throws Exception {
        return SUCCESS;
    }
}
