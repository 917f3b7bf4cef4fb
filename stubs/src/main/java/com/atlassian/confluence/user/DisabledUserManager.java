/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.user;

public interface DisabledUserManager {
    boolean isDisabled(String username);
}
