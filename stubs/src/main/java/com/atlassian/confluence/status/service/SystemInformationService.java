/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.confluence.status.service.systeminfo.SystemProperties;

public interface SystemInformationService {
    ConfluenceInfo getConfluenceInfo();

    SystemProperties getSystemProperties();
}
