package com.prilano.plugin.DueDateReminder.license;

import com.prilano.common.license.data.LicenseData;

/**
 * Licence checks of the plugin: online through the marketplace licence manager, offline through
 * the licence stored in the OFFLINE_LIC table.
 */
public interface LicenseService {

    boolean isOnlineLicense();

    boolean hasValidLicense();

    boolean hasValidOnlineLicense();

    boolean hasValidOfflineLicense();

    OfflineLicenseEntity createOrUpdate(String content);

    boolean isProductValid();

    boolean isNumOfUsersValid();

    boolean isLicEndDateValid();

    boolean isServiceEndDateValid();

    LicenseData getOfflineLicFromDB();

    Integer isShowLicExpireAlert();
}
