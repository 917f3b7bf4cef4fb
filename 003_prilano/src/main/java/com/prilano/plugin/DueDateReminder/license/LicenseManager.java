package com.prilano.plugin.DueDateReminder.license;

import com.prilano.common.license.data.LicenseData;

import lombok.AllArgsConstructor;

/**
 * Licence facade used by SecretKeyManager and the licence REST, built on LicenseService.
 */
@AllArgsConstructor
public class LicenseManager {

    private final LicenseService licenseService;

    public boolean isValidOnline() {
        return licenseService.hasValidOnlineLicense();
    }

    public boolean isValidOffline() {
        return licenseService.hasValidOfflineLicense();
    }

    public LicenseData getOfflineLicenseData() {
        return licenseService.getOfflineLicFromDB();
    }

    /**
     * The stored offline licence as shown on the licence page, or null when none is stored.
     */
    public OfflineLicenseData convertLicenseData() {
        LicenseData licenseData = licenseService.getOfflineLicFromDB();
        if (licenseData == null) {
            return null;
        }
        OfflineLicenseData data = new OfflineLicenseData();
        data.setOffline(true);
        data.setCompanyName(licenseData.getCompanyName());
        data.setUserLimit(licenseData.getUserLimit() == null ? null : String.valueOf(licenseData.getUserLimit()));
        data.setExpiry(licenseData.getExpiry());
        data.setServiceEndTime(licenseData.getServiceEndTime());
        return data;
    }

    /**
     * Stores the licence; null when the content is no valid licence.
     */
    public Object updateLicenseInfo(String licenseContent) {
        return licenseService.createOrUpdate(licenseContent);
    }
}
