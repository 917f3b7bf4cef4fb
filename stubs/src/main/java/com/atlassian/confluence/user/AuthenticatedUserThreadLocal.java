/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import standin.common.UserStore;
import standin.confluence.core.CoreConfluenceUser;
import standin.host.HostContext;

/** The logged-in user of this request thread (kept by the stand-in host's user store). */
public class AuthenticatedUserThreadLocal {
    public static ConfluenceUser get() {
        return CoreConfluenceUser.of(UserStore.current());
    }

    public static void set(ConfluenceUser user) {
        UserStore.setCurrent(user == null ? null : HostContext.getBean(UserStore.class).get(user.getName()));
    }
}
