/*
 * Tracks how many distinct evaluation licenses the plugin has received, keeping its state in
 * global plugin settings under three entries: a counter, a used-status flag and a comma-separated
 * list of raw-license hash codes. The counter and flag keys are the plugin key plus a suffix,
 * passed through CryptoUtil.encodeValue. initLicenseMsg seeds any missing entries.
 * updatePluginSettingsMsg records a newly applied evaluation license by checking its hash against
 * the list and then raising the counter only for an unseen hash. isOverThreeOrExpired reads the
 * counter back against the current license. Seeding and recording run only when
 * IS_LIMIT_USE_NUMBER is 0.
 */
package com.prilano.plugin.DueDateReminder.utils.license;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Objects;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@NoArgsConstructor
public class EvaluationLicenseUtil {

    /**
     * Seeds the counter with "0" only when the entry is absent, so repeated calls never reset a
     * count already stored.
     */
    public static void initLicenseInfo() {
        PluginSettings pluginSettings = getPluginSettings();
        if (pluginSettings == null) {
            log.error("初始化存储许可试用次数失败：插件许可类为 null！");
            return;
        }
        String encryptionLicenseCountsKey = getEncryptionLicenseCountsKey();
        log.debug(">>>>>>encryptionLicenseCountsKey" + encryptionLicenseCountsKey);
        if (Objects.isNull(pluginSettings.get(encryptionLicenseCountsKey))) {
            log.debug(">>>Init initLicenseInfo");
            pluginSettings.put(encryptionLicenseCountsKey, "0");
            log.debug(">>>Complete initLicenseInfo...");
        }
        // Initialize usage amount of each plugin to 0 and assign it to pluginSttings
        log.debug(">>>EvaluationLicenseUtil.initLicenseInfo");
    }

    /**
     * Seeds the hash list as an empty string only when absent; changeLicenseToHashValue treats
     * that empty value as "no hashes yet".
     */
    public static void initLicenseToHash() {
        PluginSettings pluginSettings = getPluginSettings();
        if (pluginSettings == null) {
            log.error("初始化存储许可hash值失败：插件许可类为 null！");
            return;
        }
        if (Objects.isNull(pluginSettings.get(SpecialFieldUtil.LICENSE_TO_HASH_CODES))) {
            log.debug(">>>Init initLicenseToHash");
            // Initialize the hash value string of all plugin license codes to Empty and assign it to pluginSttings
            pluginSettings.put(SpecialFieldUtil.LICENSE_TO_HASH_CODES, "");
            log.debug(">>>Complete initLicenseToHash...");
        }
        log.debug(">>>EvaluationLicenseUtil.initLicenseToHash");
    }

    /**
     * Seeds the used-status flag with "0" only when absent, leaving any stored status untouched.
     */
    public static void initIsLicenseUsed() {
        PluginSettings pluginSettings = getPluginSettings();
        if (pluginSettings == null) {
            log.error("初始化存储授权码状态失败：插件许可类为 null！");
            return;
        }
        String isLicenseUsedKey = getIsLicenseUsedKey();
        log.debug(">>>>>>isLicenseUsedKey" + isLicenseUsedKey);
        if (Objects.isNull(pluginSettings.get(isLicenseUsedKey))) {
            log.debug(">>>>Init initIsLicenseUsed");
            // Initialize the license-used status to 0 and assign it to pluginSttings
            pluginSettings.put(isLicenseUsedKey, "0");
            log.debug(">>>>Complete initIsLicenseUsed");
        }
        log.debug(">>>EvaluationLicenseUtil.initIsLicenseUsed");
    }

    /**
     * Safe to call repeatedly, since each of the three init steps writes only missing entries.
     */
    public static void initLicenseMsg(){
    	log.info(">>>EvaluationLicenseUtil.initLicenseMsg   run...");
    	if (SpecialFieldUtil.IS_LIMIT_USE_NUMBER == 0) {
            initLicenseInfo();
            initLicenseToHash();
            initIsLicenseUsed();
    	}
    }

    /**
     * Counts a license only if it is an evaluation license whose expiry lies more than
     * EXPIRE_TIME_MILLS beyond now. It expects the license to carry an expiry date.
     */
    public static void updatePluginSettingsMsg(PluginLicense license) {
        if (SpecialFieldUtil.IS_LIMIT_USE_NUMBER == 0) {
            PluginSettings pluginSettings = getPluginSettings();
            if (pluginSettings == null) {
                log.error("维护试用许可试用情况失败：插件许可类为null！");
                return;
            }
            int licenseRepeat = 0;
            LocalDate expiryDate = license.getExpiryZonedDate().get().toLocalDate();
            // The expiry becomes the end of that day in UTC: toEpochSecond drops the nanoseconds
            // of LocalTime.MAX, giving 23:59:59. For an expiry on day D checked at 12:00 UTC on
            // D-1, the gap is about 36 hours, more than one day, so the license is counted;
            // checked at 00:00 on D, it is not.
            long expiryDateMs = 1000L *  expiryDate.toEpochSecond(LocalTime.MAX, ZoneOffset.UTC);
            if ((expiryDateMs > System.currentTimeMillis() + SpecialFieldUtil.EXPIRE_TIME_MILLS) && license.isEvaluation()) {
                // The hash check must come first because its result decides whether
                // updateLicenseCounts increments the counter.
                licenseRepeat = updateLicenseHash(license, pluginSettings, licenseRepeat);
                updateLicenseCounts(pluginSettings, licenseRepeat);
            }
        }
    }

    /**
     * Returns 1 when this license's hash is already in the list, otherwise the passed-in value, so
     * a repeated license does not raise the count.
     */
    public static int updateLicenseHash(PluginLicense license, PluginSettings pluginSettings, int licenseRepeat) {
        int licenseHash = license.getRawLicense().hashCode();
        String licenseHashStr = String.valueOf(licenseHash);
        // The hash of the raw license string identifies each evaluation license
        if (Objects.nonNull(pluginSettings.get(SpecialFieldUtil.LICENSE_TO_HASH_CODES))) {
            licenseRepeat = changeLicenseToHashValue(pluginSettings, licenseHashStr);
        } else {
            // The init writes an empty list, which the next line immediately replaces with this
            // single hash.
            initLicenseToHash();
            pluginSettings.put(SpecialFieldUtil.LICENSE_TO_HASH_CODES, licenseHashStr);
        }
        return licenseRepeat;
    }

    public static void updateLicenseCounts(PluginSettings pluginSettings, int licenseRepeat) {
        String encryptionLicenseCountsKey = getEncryptionLicenseCountsKey();
        if (Objects.nonNull(pluginSettings.get(encryptionLicenseCountsKey))) {
            changeLicenseCounts(licenseRepeat, encryptionLicenseCountsKey, pluginSettings);
        } else {
            initLicenseInfo();
            // When the counter is missing, the init writes "0" and this overwrites it with "1",
            // counting the current license as the first.
            pluginSettings.put(encryptionLicenseCountsKey, "1");
        }
    }

    /**
     * With no license, or a non-evaluation license, the result is false regardless of the counter.
     */
    public static boolean isOverThreeOrExpired() {
        int licenseCounts = getLicenseCounts();
        PluginLicenseManager pluginLicenseManager = PluginSettingsHolder.getPluginLicenseManager();
        Option<PluginLicense> licenses = pluginLicenseManager.getLicense();
        if (!licenses.equals(Option.none())){
            PluginLicense pluginLicense = licenses.get();
            boolean valid = pluginLicense.isValid();
            boolean evaluation = pluginLicense.isEvaluation();
            if (evaluation) {
                boolean isMaxCount = licenseCounts == SpecialFieldUtil.HASH_CODES_MAX_COUNTS;
                boolean exceedMaxCount = licenseCounts > SpecialFieldUtil.HASH_CODES_MAX_COUNTS;
                // && binds before ||. With a maximum of 3, a count of 3 is flagged only when the
                // license is invalid, and any count of 4 or more is always flagged.
                return isMaxCount && !valid || exceedMaxCount;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the settings or the counter entry are missing; a stored value that is not a
     * number makes Integer.parseInt throw NumberFormatException.
     */
    public static int getLicenseCounts() {
        PluginSettings pluginSettings = getPluginSettings();
        if (pluginSettings != null) {
            String encryptionLicenseCountsKey = getEncryptionLicenseCountsKey();
            if (Objects.nonNull(pluginSettings.get(encryptionLicenseCountsKey))) {
                String licenseCounts = (String) pluginSettings.get(encryptionLicenseCountsKey);
                return Integer.parseInt(licenseCounts);
            }
        }
        return 0;
    }

    /**
     * Builds a fresh global settings view on each call. It returns null before
     * PluginSettingsHolder has been constructed, which is why callers check for null.
     */
    public static PluginSettings getPluginSettings() {
        PluginSettingsFactory pluginSettingsFactory = PluginSettingsHolder.getFactory();
        if (pluginSettingsFactory != null) {
            return pluginSettingsFactory.createGlobalSettings();
        }
        return null;
    }

    public static String getEncryptionLicenseCountsKey() {
        PluginLicenseManager pluginLicenseManager = PluginSettingsHolder.getPluginLicenseManager();
        if (pluginLicenseManager != null) {
            // The counter key is derived from the plugin key, so each plugin keeps its own count
            // under an encoded key.
            String licenseCountsKey = pluginLicenseManager.getPluginKey() + SpecialFieldUtil.LICENSE_COUNTS_KEY;
            return CryptoUtil.encodeValue(licenseCountsKey);
        }
        return null;
    }

    public static String getIsLicenseUsedKey() {
        PluginLicenseManager pluginLicenseManager = PluginSettingsHolder.getPluginLicenseManager();
        if (pluginLicenseManager == null) {
            log.error("加密授权码 Key：插件许可类为 null！");
            return null;
        }
        String isLicenseUsedKey = pluginLicenseManager.getPluginKey() + SpecialFieldUtil.IS_LICENSE_USED;
        return CryptoUtil.encodeValue(isLicenseUsedKey);
    }

    /**
     * When the flag exists, the given value is stored. When it is missing, the init writes "0" and
     * then "1" is stored, whatever the argument was.
     */
    public static void updateIsLicenseUsed(String isLicenseUsed){
        PluginSettings pluginSettings = getPluginSettings();
        if (pluginSettings == null) {
            log.error("更新授权码状态失败：插件许可类为 null！");
            return;
        }
        String isLicenseUsedKey = getIsLicenseUsedKey();
        if (Objects.nonNull(pluginSettings.get(isLicenseUsedKey))) {
            pluginSettings.put(isLicenseUsedKey, isLicenseUsed);
        } else {
            initIsLicenseUsed();
            pluginSettings.put(isLicenseUsedKey, "1");
        }

    }

    /**
     * Increments only for a new hash. Afterwards, if the used-status equals CODE_IS_VALID, the
     * counter is set to HASH_CODES_MAX_COUNTS and the status becomes "2", so this happens only
     * once per status change.
     */
    private static void changeLicenseCounts(int licenseRepeat, String encryptionLicenseCountsKey, PluginSettings pluginSettings) {
        if (licenseRepeat == 0) {
            int licenseCounts = getLicenseCounts();
            int newLicenseCounts = licenseCounts + 1;
            pluginSettings.put(encryptionLicenseCountsKey, String.valueOf(newLicenseCounts));
        }
        log.info("当前已使用线上评估许可次数为：" + pluginSettings.get(encryptionLicenseCountsKey));
        String isLicenseUsedKey = getIsLicenseUsedKey();
        if (Objects.nonNull(pluginSettings.get(isLicenseUsedKey))
                && SpecialFieldUtil.CODE_IS_VALID.equals(pluginSettings.get(isLicenseUsedKey))) {
            pluginSettings.put(encryptionLicenseCountsKey, String.valueOf(SpecialFieldUtil.HASH_CODES_MAX_COUNTS));
            pluginSettings.put(isLicenseUsedKey, "2");
        }
    }

    private static int changeLicenseToHashValue(PluginSettings pluginSettings, String licenseHashStr) {
        // Determine whether a code that has been used before is being used again. If not, the usage amount will be increased
        int licenseRepeat = 0;
        String licenseToHashes = (String) pluginSettings.get(SpecialFieldUtil.LICENSE_TO_HASH_CODES);
        if (!StringUtils.isEmpty(licenseToHashes)) {
            // The list is matched by exact string equality. With "111,222" stored, hash "222"
            // gives 1 and leaves the list unchanged, while "333" gives 0 and stores "111,222,333".
            String[] licenseToHashArray = licenseToHashes.split(",");
            for (String licenseToHash : licenseToHashArray) {
                if (licenseToHash.equals(licenseHashStr)) {
                    licenseRepeat = 1;
                    break;
                }
            }
            if (licenseRepeat == 0) {
                licenseToHashes += "," + licenseHashStr;
                pluginSettings.put(SpecialFieldUtil.LICENSE_TO_HASH_CODES, licenseToHashes);
            }
        } else {
            pluginSettings.put(SpecialFieldUtil.LICENSE_TO_HASH_CODES, licenseHashStr);
        }
        return licenseRepeat;
    }
}
