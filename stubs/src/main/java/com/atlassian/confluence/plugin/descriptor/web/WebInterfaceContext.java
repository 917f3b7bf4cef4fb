/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.user.ConfluenceUser;

/** What a web item condition is asked about: the current user. */
public interface WebInterfaceContext {
    ConfluenceUser getCurrentUser();
}
