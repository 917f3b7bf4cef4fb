/*
 * Decides whether the Confluence plugin is licensed, either through the marketplace license held
 * by the plugin license manager or through offline license text stored in an Active Objects table.
 * isOnlineLicense reads the licensing flag from the bundled plugin descriptor, and hasValidLicense
 * uses it to pick a path. On the offline path, createOrUpdate stores a single license row. Every
 * offline check then reloads and reparses that row through getOfflineLicFromDB, so a newly saved
 * key takes effect at once. isShowLicExpireAlert reduces either kind of license to a 0/1/2 alert
 * code with a three-day warning window.
 */
package com.prilano.plugin.DueDateReminder.license;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.osgi.factory.OsgiPluginXmlDescriptorParser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.prilano.common.license.data.LicenseData;
import com.prilano.common.license.manager.LicenseParse;
import com.prilano.plugin.DueDateReminder.view.PomParse;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax0.license3j.License;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseServiceImpl implements LicenseService {

    private final UserAccessor userAccessor;

    private final PluginLicenseManager pluginLicenseManager;

    private final ActiveObjects ao;

    /**
     * Offline expiry strings must use zero-padded yyyy-MM-dd. Any other form fails to parse, and
     * the date checks then treat the license as invalid.
     */
    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public LicenseServiceImpl(final UserAccessor userAccessor,
                              final PluginLicenseManager pluginLicenseManager,
                              final ActiveObjects ao) {
        this.userAccessor = userAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
        this.ao = ao;
    }


    @Override
    public boolean isOnlineLicense() {
        // The value starts as "true", so a missing descriptor or a parse error falls back to the
        // online path. Only a descriptor that is read successfully can switch the plugin to
        // offline.
        String result = "true";
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/atlassian-plugin.xml");
            if (null != inputStream) {
                OsgiPluginXmlDescriptorParser descriptorParser = new OsgiPluginXmlDescriptorParser(inputStream, new HashSet<>());
                Map<String, String> parameters = descriptorParser.getPluginInformation().getParameters();
                // If the descriptor lacks this parameter, result becomes null and Boolean.valueOf
                // yields false, which selects the offline path. The comparison ignores case, so
                // "TRUE" also counts.
                result = parameters.get("atlassian-licensing-enabled");
            } else {
                log.error("isOnlineLicense error: inputStream is null!!!");
            }
        } catch (Exception e) {
            log.error("isOnlineLicense error: ", e);
        }
        return Boolean.valueOf(result);
    }

    @Override
    public boolean hasValidLicense() {
        // The descriptor is parsed again on every call, including each web-condition check.
        if (isOnlineLicense()) {
            return hasValidOnlineLicense();
        } else {
            return hasValidOfflineLicense();
        }
    }

    @Override
    public boolean hasValidOnlineLicense() {
        // A license that is present but reports any error is rejected. An error-free license
        // passes whatever its type.
        if (this.pluginLicenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                log.error(">>> Found invalid license: " + pluginLicense.getError().get().toString());
                return false;
            }
            else {
                log.info(">>> Found valid license of type: " + pluginLicense.getLicenseType().name());
                return true;
            }
        }
        else {
            log.warn(">>> No license was found.");
        }
        return false;
    }

    @Override
    public boolean hasValidOfflineLicense() {
        // All four checks must pass. They short-circuit from left to right, and each one reloads
        // and reparses the stored license on its own.
        if (isProductValid() && isNumOfUsersValid() && isServiceEndDateValid() && isLicEndDateValid()) {
            return true;
        }
        return false;
    }

    @Override
    public OfflineLicenseEntity createOrUpdate(String content) {
        OfflineLicenseEntity result = null;

        // Content that LicenseParse cannot turn into a License is never stored, and the method
        // returns null so the caller can report a bad key.
        License license = LicenseParse.parseLicense(content);
        if (license != null) {
            // Only one license row is kept. The first row found is overwritten, and a new row is
            // created only when the table is empty.
            OfflineLicenseEntity[] entities = ao.find(OfflineLicenseEntity.class);
            if (entities.length <= 0) {
                OfflineLicenseEntity entity = ao.create(OfflineLicenseEntity.class);
                entity.setContent(content);
                entity.save();
                result = entity;
            } else {
                entities[0].setContent(content);
                entities[0].save();
                result = entities[0];
            }
        }
        return result;
    }

    @Override
    public boolean isProductValid() {
        LicenseData licenseData = getOfflineLicFromDB();
        if (licenseData != null) {
            String productName = licenseData.getProductName();
            // Either the display name or the plugin key is accepted as the product name. The match
            // is exact and case-sensitive.
            if ("Handy Date Reminder for Confluence".equals(productName) || "com.prilano.plugin.DueDateReminder".equals(productName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean isNumOfUsersValid() {
        LicenseData licenseData = getOfflineLicFromDB();
        if (licenseData != null) {
            Integer userLimit = licenseData.getUserLimit();
            int confluenceTotalUserCount = userAccessor.countLicenseConsumingUsers();
            // A limit of -1 means unlimited. Otherwise the user count may equal the limit, so 50
            // users under a limit of 50 pass and 51 fail.
            if (userLimit == -1 || confluenceTotalUserCount <= userLimit) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLicEndDateValid() {
        LicenseData licenseData = getOfflineLicFromDB();
        if (licenseData != null) {
            try {
                // A missing or malformed expiry string throws here, and the catch below fails the
                // check.
                LocalDate licEndDate = LocalDate.from(dtf.parse(licenseData.getExpiry()));
                LocalDate today = LocalDate.now();
                // The expiry day itself still counts as valid. The license fails only from the
                // following day, judged by the server's default time zone.
                if (licEndDate.isBefore(today)) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                log.error("context", e);
                return false;
            }
        }
        return false;
    }
    
    @Override
    public boolean isServiceEndDateValid() {
        LicenseData licenseData = getOfflineLicFromDB();
        if (licenseData != null) {
            try {
                // The service end time must be on or after this build's release date, so a license
                // whose service period ended before this version was released is refused.
                String releaseDate = readReleaseDateFromPom();
                // This is a plain string comparison. It matches calendar order only because both
                // values use the zero-padded yyyy-MM-dd form.
                int result = licenseData.getServiceEndTime().compareTo(releaseDate);
                if (result >= 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                log.error("context", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public LicenseData getOfflineLicFromDB() {
        // Only the first row is read, which matches the single row that createOrUpdate keeps. When
        // nothing has been saved, the method returns null and every offline check fails.
        OfflineLicenseEntity[] entities = ao.find(OfflineLicenseEntity.class);
        if (entities.length > 0) {
            License license = LicenseParse.parseLicense(entities[0].getContent());
            return LicenseData.getDataFromLicense(license);
        }
        return null;
    }

    @Override
    public Integer isShowLicExpireAlert() {
        // Any license that fails validation, online or offline, yields 2 without its dates being
        // examined.
        if (isOnlineLicense()) {
            /*
                0 - license not expire
                1 - license expire in latest 3 days
                2 - license had expired
             */
            if (hasValidOnlineLicense()) {
                Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();
                Optional<ZonedDateTime> expiryDateOption = pluginLicenseOption.get().getExpiryZonedDate();
                if (expiryDateOption.isPresent()) {
                    ZonedDateTime expiryDateTime = expiryDateOption.get();
                    long nowMs = System.currentTimeMillis();
                    LocalDate expiryDate = expiryDateTime.toLocalDate();
                    // This takes the last second of the expiry date in UTC, so an online license
                    // runs to the end of its day. toEpochSecond drops the nanoseconds of
                    // LocalTime.MAX.
                    long expiryDateMs = expiryDate.toEpochSecond(LocalTime.MAX, ZoneOffset.UTC) * 1000;
                    // The product is 259,200,000 ms, which fits in an int before it is widened to
                    // long.
                    long msOf3Days = 3 * 24 * 60 * 60 * 1000;
                    if (expiryDateMs > nowMs) {
                        // Example: 50 hours before the end of the expiry day the gap is
                        // 180,000,000 ms, which is within the window, so the result is 1. Four
                        // days before, the result is 0.
                        if (expiryDateMs - nowMs <= msOf3Days) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        return 2;
                    }
                } else {
                    // A license with no expiry date never triggers the alert.
                    return 0;
                }
            } else {
                return 2;
            }
        } else {
            if (hasValidOfflineLicense()) {
                LicenseData licenseData = getOfflineLicFromDB();
                try {
                    // Offline expiry is measured from midnight at the start of the expiry day in
                    // the server's zone, not from the end of the day as in the online branch.
                    long expiryDateMs = LocalDate.from(dtf.parse(licenseData.getExpiry())).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    long nowMs = System.currentTimeMillis();
                    if (expiryDateMs > nowMs) {
                        long msOf3Days = 3 * 24 * 60 * 60 * 1000;
                        if (expiryDateMs - nowMs <= msOf3Days) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        return 2;
                    }
                } catch (Exception e) {
                    log.error("Exception", e);
                    // An expiry that cannot be parsed is treated as expired.
                    return 2;
                }
            } else {
                return 2;
            }
        }
    }

    // the release date is kept in the pom's licenses/license/distribution element
    private String readReleaseDateFromPom() {
        log.debug(">>>>>>>>>>>>>>> readReleaseDateFromPom");
        // This is the fallback when the pom or the element cannot be read. Any zero-padded service
        // end time from a later year compares at or after it, so the service check then passes.
        String releaseDate = "1970-01-01";
        // The pom is loaded as a classpath resource through PomParse. If the resource path does
        // not match the packaged groupId and artifactId, the stream is null and the fallback is
        // used.
        InputStream inputStream = PomParse.class.getResourceAsStream("/META-INF/maven/com.prilano.plugin/DueDateReminder/pom.xml");
        if (null != inputStream) {
            try {
                // The plugin descriptor parser is reused as a general XML reader.
                // parseChildModulesFromSource returns the root's direct children, so licenses must
                // sit directly under the project element.
                OsgiPluginXmlDescriptorParser descriptorParser = new OsgiPluginXmlDescriptorParser(inputStream, new HashSet<>());
                List<Element> elements = descriptorParser.parseChildModulesFromSource();
                for (int i = 0; i < elements.size(); i++) {
                    Element e = elements.get(i);
                    if ("licenses".equals(e.getName())) {
                        // Only the first licenses element is used. If this lookup throws, the
                        // catch below leaves the fallback in place.
                        releaseDate = e.element("license").element("distribution").getText();
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("readReleaseDateFromPom error: ", e);
            }
        } else {
            log.error("readReleaseDateFromPom error: inputStream is null!!!");
        }
        log.debug(">>>>>>>>>>>>>> releaseDate: " + releaseDate);
        return releaseDate;
    }
}
