/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.sal.api;

import java.io.File;

public interface ApplicationProperties {
    String getBaseUrl();

    File getHomeDirectory();
}
