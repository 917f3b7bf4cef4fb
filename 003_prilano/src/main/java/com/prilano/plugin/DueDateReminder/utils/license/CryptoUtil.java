package com.prilano.plugin.DueDateReminder.utils.license;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hides plugin settings keys behind a one-way encoding (SHA-256, hex); there is no decoder.
 */
public class CryptoUtil {

    public static String encodeValue(String value) {
        return DigestUtils.sha256Hex(value);
    }
}
