/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;
import java.util.Optional;

/** A marketplace licence of a plug-in. */
public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();

    boolean isEvaluation();

    LicenseType getLicenseType();

    Optional<ZonedDateTime> getExpiryZonedDate();

    String getRawLicense();
}
