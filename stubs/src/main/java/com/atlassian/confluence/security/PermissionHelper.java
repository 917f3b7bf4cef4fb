/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionHelper {
    boolean canViewPage(User user, long pageId);
}
