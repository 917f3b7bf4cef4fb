/*
 * Turns Jira users into user beans, starting from either a user object or a user key. The key
 * overload looks the user up and hands a found user to the object overload. A key with no matching
 * user still yields a placeholder bean, so callers always get a bean for display.
 */
package com.prilano.plugin.teamBase.util.convert;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.prilano.plugin.teamBase.rest.vo.UserBean;
import com.prilano.plugin.teamBase.util.DsdHelper;

import java.util.Objects;

public class UserConvert {


    /**
     * A null user returns null rather than an empty bean.
     */
    public static UserBean convert2Bean(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        UserBean userBean = new UserBean();
        userBean.setUserKey(user.getKey());
        AvatarService avatarService = ComponentAccessor.getAvatarService();
        // The avatar URL is fetched without a permission check and stored as its string form.
        userBean.setAvatar(String.valueOf(avatarService.getAvatarUrlNoPermCheck(user, Avatar.Size.SMALL)));
        // When the display name is null, key "jdoe" becomes "jdoe(" plus the translated not-exist
        // text plus ")".
        userBean.setDisplayName(Objects.isNull(user.getDisplayName()) ? user.getKey() + "(" + DsdHelper.i18n("com.prilano.plugin.teamBase.common.notExist") + ")" : user.getDisplayName());
        userBean.setUserName(user.getName());
        userBean.setEmailAddress(user.getEmailAddress());

        userBean.setIsActive(user.isActive());

        return userBean;
    }

    public static UserBean convert2Bean(String userKey) {
        UserBean userBean = null;

        UserManager userManager = ComponentAccessor.getUserManager();
        ApplicationUser appUser = userManager.getUserByKey(userKey);
        if (Objects.isNull(appUser)) {
            userBean = new UserBean();
            userBean.setUserKey(userKey);
            // The name is derived from the partly filled bean, so the user key must already be set
            // here.
            userBean.setDisplayName(DsdHelper.getUserName(userBean));
            userBean.setUserName(userKey);
            AvatarService avatarService = ComponentAccessor.getAvatarService();
            // default avatar for an unknown user
            userBean.setAvatar(String.valueOf(avatarService.getAvatarUrlNoPermCheck((ApplicationUser) null, Avatar.Size.SMALL)));

            // The placeholder is marked active even though no matching user was found.
            userBean.setIsActive(true);
        } else {
            userBean = convert2Bean(appUser);
        }
        return userBean;
    }
}
