package com.prilano.common.license.data;

import java.util.Properties;

/**
 * 校验许可证的公钥 (Base64). The project holds no public key and none is made here, so the
 * list is empty and {@code LicenseParse} verifies no licence.
 */
public class PublicKeyProperties {

    public static Properties getProperties() {
        return new Properties();
    }
}
