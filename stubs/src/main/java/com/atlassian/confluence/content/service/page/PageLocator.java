/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.pages.Page;

public interface PageLocator {
    Page getPage();
}
