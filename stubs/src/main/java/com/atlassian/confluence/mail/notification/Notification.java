/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.user.ConfluenceUser;

/** A user's watch of a page or space. */
public class Notification {
    private final ConfluenceUser receiver;

    public Notification(ConfluenceUser receiver) {
        this.receiver = receiver;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }
}
