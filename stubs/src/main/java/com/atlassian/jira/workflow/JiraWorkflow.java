/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.StepDescriptor;

public interface JiraWorkflow {
    /** The workflow step of the status, or null if the workflow has none. */
    StepDescriptor getLinkedStep(Status status);
}
