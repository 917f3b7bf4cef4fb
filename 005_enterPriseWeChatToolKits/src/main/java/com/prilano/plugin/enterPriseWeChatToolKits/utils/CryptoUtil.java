/*
 * Encrypts and decrypts short strings with AES and emits URL-safe Base64 without padding, so the
 * result can sit in a query string. Every call rebuilds the key from the current "secret" setting
 * by rereading the settings file. Changing secret therefore makes earlier outputs undecryptable,
 * and decodeTarget then returns null for them.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * 链接中企业微信用户ID的加密与解密（AES，密钥取自配置 secret，结果为 URL 安全的 Base64）
 */
public class CryptoUtil {

    private static final Logger log = Logger.getLogger(CryptoUtil.class);

    public static String encodeSrc(String src) {
        if (src == null) {
            return null;
        }
        try {
            // Any failure is rethrown as IllegalStateException, unlike decodeTarget, which returns
            // null.
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(src.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } catch (Exception e) {
            throw new IllegalStateException("encodeSrc failed", e);
        }
    }

    /**
     * 无法解密时返回 null
     */
    public static String decodeTarget(String target) {
        if (target == null) {
            return null;
        }
        try {
            // Bad Base64, a wrong key or altered text all end in the catch below.
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(target));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("decodeTarget failed: " + target);
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        String secret = PropertiesFileUtils.getValueByKey("secret");
        // The key is the SHA-256 digest of secret cut to its first 16 bytes, i.e. an AES-128 key.
        // String.valueOf turns a missing secret into the text "null" before hashing.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(String.valueOf(secret).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher;
    }
}
