/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.status.service.systeminfo;

public interface ConfluenceInfo {
    String getBaseUrl();
}
