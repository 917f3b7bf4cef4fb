/*
 * A Spring component that accepts an authorization code for the plugin and reports license state
 * through LicenseManager, the plugin license manager and the evaluation settings.
 * createOrUpdateKey checks the code's expiry and product name. On success it sets the license-used
 * flag in plugin settings, which getIsLicenseKeyValue reads back. isValidLicense picks the online
 * or offline check from PluginInfo, and the online check also consults the evaluation state when
 * IS_LIMIT_USE_NUMBER is 0. isShowLicExpireAlert maps the result to a 0/1/2 alert code with a
 * five-day warning window.
 */
package com.prilano.plugin.DueDateReminder.license;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.prilano.common.license.data.LicenseData;
import com.prilano.common.parseAuthCode.manager.AuthorizationCodeParse;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.license.EvaluationLicenseUtil;
import com.prilano.plugin.DueDateReminder.utils.license.PluginInfo;
import com.prilano.plugin.DueDateReminder.utils.license.SpecialFieldUtil;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class SecretKeyManager {

    private final LicenseManager licenseManager;
    private final PluginLicenseManager pluginLicenseManager;

    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public HashMap<String, Object> createOrUpdateKey(String content) {
        HashMap<String, Object> map = new HashMap<>();
        // Status stays 500 unless the code is accepted. The result key carries a localized message
        // for every outcome, including empty input.
        map.put("status", 500);
        if (StringUtils.isNotEmpty(content)) {
            try {
                // createOrUpdateAuthCode returns only 0 or 1, so one of the two branches below
                // always sets the message.
                int isCorrectAuthCode = createOrUpdateAuthCode(content);
                if (isCorrectAuthCode == 0) {
                    map.put("result", DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.createOrUpdateKey.TIP-1"));
                    map.put("status", 200);
                } else if (isCorrectAuthCode == 1) {
                    map.put("result", DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.createOrUpdateKey.TIP-2"));
                }
            } catch (Exception e) {
                // A parse failure, or a parse result without the expected keys, is reported the
                // same way as a rejected code.
                map.put("result", DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.createOrUpdateKey.TIP-2"));
            }
        } else {
            map.put("result", DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.createOrUpdateKey.TIP-3"));
        }
        return map;
    }

    public HashMap<String, String> getIsLicenseKeyValue() {
        HashMap<String, String> map = new HashMap<>();
        PluginSettings pluginSettings = EvaluationLicenseUtil.getPluginSettings();
        String isLicenseUsedKey = EvaluationLicenseUtil.getIsLicenseUsedKey();
        // Returns an empty map when the flag has never been stored. A stored value is cast to
        // String.
        if (Objects.nonNull(pluginSettings.get(isLicenseUsedKey))) {
            String isLicenseUsedKeyValue = (String) pluginSettings.get(isLicenseUsedKey);
            map.put("isLicenseUsedKeyValue", isLicenseUsedKeyValue);
        }
        return map;
    }

    public boolean isValidLicense() {
        if (PluginInfo.isOnline())
            return isOnLineValidLicense();
        else {
            return licenseManager.isValidOffline();
        }
    }

    public boolean isOnLineValidLicense() {
        // The evaluation check applies only when IS_LIMIT_USE_NUMBER is 0. With any other value,
        // the online license alone decides.
        if (SpecialFieldUtil.IS_LIMIT_USE_NUMBER == 0)
            return licenseManager.isValidOnline() && (!EvaluationLicenseUtil.isOverThreeOrExpired());
        else
            return licenseManager.isValidOnline();
    }

    private int createOrUpdateAuthCode(String content) {
        int isCorrectAuthCode = 0;
        // The parse result must hold authCodeExpired as an Integer and productNameMap as a String.
        // A missing authCodeExpired throws on unboxing, and createOrUpdateKey catches it.
        Map<String, Object> map = AuthorizationCodeParse.authCodeIsExpired(content);
        int authCodeExpired = (int) map.get("authCodeExpired");
        String productNameMap = (String) map.get("productNameMap");
        // The code is accepted only if it is not expired and its product text contains the name
        // fragment or the plugin key. Because this is substring matching, a longer product list
        // that includes either one passes.
        if (authCodeExpired == 0 && (productNameMap.contains("Date Reminder for Confluence") || productNameMap.contains("com.prilano.plugin.DueDateReminder"))) {
            // Success is recorded only as the license-used flag "1". The code text itself is not
            // stored here.
            EvaluationLicenseUtil.updateIsLicenseUsed("1");
        } else {
            isCorrectAuthCode = 1;
        }
        return isCorrectAuthCode;
    }

    public Integer isShowLicExpireAlert() {
        if (PluginInfo.isOnline()) {
            /*
                0 - license not expire
                1 - license expire in latest 5 days
                2 - license had expired
             */
            if (isOnLineValidLicense()) {
                Option<PluginLicense> license = pluginLicenseManager.getLicense();
                Optional<ZonedDateTime> expiryDateOption = license.get().getExpiryZonedDate();
                if (expiryDateOption.isPresent()) {
                    ZonedDateTime expiryDateTime = expiryDateOption.get();
                    long nowMs = System.currentTimeMillis();
                    LocalDate expiryDate = expiryDateTime.toLocalDate();
                    // Online expiry is the last second of the expiry date in UTC.
                    long expiryDateMs = expiryDate.toEpochSecond(LocalTime.MAX, ZoneOffset.UTC) * 1000;
                    // The window is 432,000,000 ms. Four days before that last second the result
                    // is 1, and six days before it is 0.
                    long msOf5Days = 5 * 24 * 60 * 60 * 1000;
                    if (expiryDateMs > nowMs) {
                        if (expiryDateMs - nowMs <= msOf5Days) {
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
            if (licenseManager.isValidOffline()) {
                LicenseData licenseData = licenseManager.getOfflineLicenseData();
                try {
                    // Offline expiry is counted from midnight at the start of the expiry day in
                    // the server's zone, unlike the end-of-day UTC instant in the online branch.
                    long expiryDateMs = LocalDate.from(dtf.parse(licenseData.getExpiry())).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    long nowMs = System.currentTimeMillis();
                    if (expiryDateMs > nowMs) {
                        long msOf5Days = 5 * 24 * 60 * 60 * 1000;
                        if (expiryDateMs - nowMs <= msOf5Days) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        return 2;
                    }
                } catch (Exception e) {
                    log.error("isShowLicExpireAlert error ......", e);
                    // An expiry that cannot be parsed is treated as expired.
                    return 2;
                }
            } else {
                return 2;
            }
        }
    }

}
