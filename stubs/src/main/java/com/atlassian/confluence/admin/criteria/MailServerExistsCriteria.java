/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.admin.criteria;

/** Met when an outgoing mail server is set up. */
public interface MailServerExistsCriteria {
    boolean isMet();
}
