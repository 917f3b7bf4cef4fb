/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

public interface I18nHelper {
    String getText(String key);

    String getText(String key, Object parameters);

    interface BeanFactory {
        I18nHelper getInstance(ApplicationUser user);
    }
}
