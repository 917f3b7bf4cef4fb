/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The licence of the calling plug-in, as the marketplace holds it. */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();

    String getPluginKey();
}
