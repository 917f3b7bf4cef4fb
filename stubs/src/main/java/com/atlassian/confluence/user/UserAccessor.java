/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.user;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);
}
