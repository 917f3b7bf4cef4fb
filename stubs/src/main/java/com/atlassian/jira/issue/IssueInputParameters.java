/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue;

/** Field values given with a transition; the plug-ins pass an empty one. */
public interface IssueInputParameters {
}
