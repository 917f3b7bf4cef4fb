/*
 * Builds a flat, serialisable view of a Confluence user. The constructor fetches UserAccessor and
 * LocaleManager from ComponentLocator and reads the user's profile picture and preferences through
 * them. It trims the picture URI to a relative path and builds a time zone label in the current
 * authenticated user's locale. It then copies the email, name, full name and key.
 */
package com.prilano.plugin.DueDateReminder.bean;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.component.ComponentLocator;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType
public class ConfluenceUserBean {
    @Getter
    @Setter
    private String email;
    @Getter
    @Setter
    private String username;
    @Getter
    @Setter
    private String displayName;
    @Getter
    @Setter
    private String userKey;
    @Getter
    @Setter
    private String timeZoneId;
    @Getter
    @Setter
    private String timeZoneDisplayName;
    @Getter
    @Setter
    private ProfilePicture profilePicture;

    public ConfluenceUserBean(ConfluenceUser confluenceUser) {
        UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        ProfilePictureInfo profilePictureInfo = userAccessor.getUserProfilePicture(confluenceUser);
        String path = profilePictureInfo.getUriReference();
        // Keeps the picture URI from "/download" or "/images" onward, so "/ctx/download/a.png"
        // becomes "/download/a.png". A URI that starts with either segment (index 0) or contains
        // neither is left as it is.
        if (path.indexOf("/download/") > 0) {
            path = path.substring(path.indexOf("/download"));
        } else if (path.indexOf("/images/") > 0) {
            path = path.substring(path.indexOf("/images"));
        }
        this.profilePicture = new ProfilePicture(path);
        ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(confluenceUser);
        this.timeZoneId = userPreferences.getTimeZone().getID();
        LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
        // The zone name is localised for the logged-in viewer's locale, not for confluenceUser's
        // own locale.
        String displayName = userPreferences.getTimeZone().getWrappedTimeZone().getDisplayName(localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
        String displayOffset = userPreferences.getTimeZone().getDisplayOffset();
        this.timeZoneDisplayName = "(GMT" + displayOffset + ") " + displayName;
        // A missing email becomes "" so the constructed bean holds an empty string rather than
        // null.
        this.email = confluenceUser.getEmail() != null ? confluenceUser.getEmail() : "";
        this.username = confluenceUser.getName();
        this.displayName = confluenceUser.getFullName();
        this.userKey = confluenceUser.getKey().getStringValue();
    }


    @Getter
    @Setter
    @XmlAccessorType
    public static class ProfilePicture {
        private String path;

        /**
         * A null path falls back to the default avatar image path.
         */
        public ProfilePicture(String path) {
            String defaultUserProfile = "/images/icons/profilepics/default.svg";
            this.path = path != null ? path : defaultUserProfile;
        }
    }
}
