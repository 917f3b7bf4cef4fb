/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface NotificationManager {
    /** The watches of a page. */
    List<Notification> getNotificationsByContent(AbstractPage content);

    /** The watches of a space; a null type means watches of any content type. */
    List<Notification> getNotificationsBySpaceAndType(Space space, String contentType);
}
