/* Stand-in for the host's API (one mail waiting in the host's mail queue): only the members the plug-ins call.
 * Sending hands the mail to the stand-in host's outbox (standin.confluence.mail.MailOutbox). */
package com.atlassian.confluence.mail.template;

import com.atlassian.mail.MailException;
import standin.confluence.mail.MailOutbox;
import standin.host.HostContext;

public class ConfluenceMailQueueItem {
    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    public void send() throws MailException {
        if (to == null || to.trim().isEmpty()) {
            throw new MailException("No recipient for mail '" + subject + "'");
        }
        HostContext.getBean(MailOutbox.class).deliver(to, subject, body, mimeType);
    }
}
