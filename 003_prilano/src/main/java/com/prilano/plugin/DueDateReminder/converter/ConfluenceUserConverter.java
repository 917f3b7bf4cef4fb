/*
 * Turns a user key string into a ConfluenceUserBean. It fetches UserAccessor from ComponentLocator
 * on every call, looks the user up by key, and wraps the result.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.prilano.plugin.DueDateReminder.bean.ConfluenceUserBean;

public class ConfluenceUserConverter {

    public static ConfluenceUserBean toBean(String userKey) {
        // A null key returns null without any lookup.
        if (userKey != null) {
            UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
            // The user found here goes into the bean without a null check.
            ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));

            return new ConfluenceUserBean(confluenceUser);
        }
        return null;
    }

}
