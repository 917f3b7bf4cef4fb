/* Stand-in for the host's API (an outgoing mail server setting): the plug-ins only test it for null. */
package com.atlassian.mail.server;

public interface SMTPMailServer {
}
