/*
 * Turns Base64-encoded license text into a License3j License and accepts it only if its signature
 * verifies against a public key from PublicKeyProperties, itself Base64 text decoded into a
 * LicenseKeyPair. A null result means rejection: a failed signature check, an empty key set, or
 * any exception during decoding or parsing. Such an exception is printed before null is returned.
 */
package com.prilano.common.license.manager;

import com.prilano.common.license.data.PublicKeyProperties;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;

/**
 * 解析License License解析类
 */
public class LicenseParse {

    /**
     * @param licenseStr license内容，使用base64进行了编码
     * @return License对象
     */
    static public License parseLicense(String licenseStr) {
        try {
            Properties properties = PublicKeyProperties.getProperties();
            License license = License.Create.from(new String(Base64.getDecoder().decode(licenseStr), StandardCharsets.UTF_8));
            // 只用第一个公钥进行校验
            for (Object publicKeyEncodeStr : properties.values()) {
                LicenseKeyPair keyPair = LicenseKeyPair.Create.from(Base64.getDecoder().decode((String) publicKeyEncodeStr), 1);
                if (license.isOK(keyPair.getPair().getPublic())) {
                    return license;
                } else {
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            System.out.println("--------------- parseLicense failed !!!");
            System.out.println(e.toString());
            e.printStackTrace();
            return null;
        }
    }
}
