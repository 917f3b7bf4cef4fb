/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.api.service.accessmode;

import com.atlassian.confluence.api.model.accessmode.AccessMode;

public interface AccessModeService {
    AccessMode getAccessMode();
}
