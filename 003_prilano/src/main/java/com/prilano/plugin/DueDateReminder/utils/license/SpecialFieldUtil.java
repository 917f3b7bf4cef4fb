package com.prilano.plugin.DueDateReminder.utils.license;

public class SpecialFieldUtil {

    public static final String LICENSE_COUNTS_KEY = "-licenseCounts";

    public static final String LICENSE_TO_HASH_CODES = "license_to_hash_codes";

    /**
     * The maximum number of distinct evaluation codes counted before isOverThreeOrExpired reports
     * true.
     */
    public static final Integer HASH_CODES_MAX_COUNTS = 3;
    // Set the trusted time to 1 day, that is, the period range of the trusted trial code
    public static final Long EXPIRE_TIME_MILLS = 86400000L;

    public static final String IS_LICENSE_USED = "-isLicenseUsed";

    /**
     * 0 turns on evaluation-count tracking in EvaluationLicenseUtil.
     */
    public static final Integer IS_LIMIT_USE_NUMBER = 0;
    public static final String PLUGIN_NAME = "Date Reminder for Confluence";

    public static final String PLUGIN_NAME_PRILANO = "com.prilano.plugin.DueDateReminder";
    /**
     * The used-flag value that triggers forcing the count to the maximum.
     */
    public static final String CODE_IS_VALID = "1";

}
