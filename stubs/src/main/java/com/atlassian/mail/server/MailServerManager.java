/* Stand-in for the host's API (the host's mail server settings): only the members the plug-ins call. */
package com.atlassian.mail.server;

public interface MailServerManager {
    /** The default outgoing server, or null when none is set up. */
    SMTPMailServer getDefaultSMTPMailServer();
}
