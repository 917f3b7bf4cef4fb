/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.user;

/** Maps user names to user keys; the plug-ins only have it injected. */
public interface UserKeyService {
}
