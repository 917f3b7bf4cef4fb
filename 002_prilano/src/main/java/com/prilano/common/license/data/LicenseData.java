/*
 * Carries the license fields between a plain object and a License3j License. setDataToLicense
 * writes them as named features plus an expiry date, and getDataFromLicense reads the same feature
 * names back into a new instance. Company name, product name, service end time and expiry must be
 * non-empty when writing. Expiry is a string here but is stored in the license as a date,
 * converted through DsdDateUtil in both directions.
 */
package com.prilano.common.license.data;

import com.prilano.common.license.util.DsdDateUtil;

import javax0.license3j.Feature;
import javax0.license3j.License;

/**
 * License的数据实体,用于生成License
 */
public class LicenseData {

    /**
     * 公司名称
     */
    private String companyName;

    private String productName;

    private Integer productType;

    /**
     * 用户授权数
     */
    private Integer userLimit;

    /**
     * 到期时间
     */
    private String expiry;
    /**
     * 服务截止日期
     */
    private String serviceEndTime;

    /**
     * key 版本号
     */
    private String keyVersion;

    /**
     * @param license 设置许可证属性信息
     */
    public void setDataToLicense(License license) {
        // Each checkNotEmpty runs as its feature is added. If a later field is empty, the
        // exception comes after the earlier features are already on the license. Only productType,
        // userLimit and keyVersion go in unchecked.
        license.add(Feature.Create.stringFeature("companyName", checkNotEmpty(companyName)));
        license.add(Feature.Create.stringFeature("productName", checkNotEmpty(productName)));
        license.add(Feature.Create.intFeature("productType", productType));
        license.add(Feature.Create.intFeature("userLimit", userLimit));
        license.add(Feature.Create.stringFeature("keyVersion", keyVersion));
        license.add(Feature.Create.stringFeature("serviceEndTime", checkNotEmpty(serviceEndTime)));
        // Expiry is checked last and set through setExpiry rather than as a string feature, so it
        // is read back from the license's expiryDate date feature.
        license.setExpiry(DsdDateUtil.parseDate(checkNotEmpty(expiry)));
    }

    /**
     * @param license 获取许可证属性信息
     */
    public static LicenseData getDataFromLicense(License license) {
        // The company name, user limit and expiry setters are private, so only this factory fills
        // those three fields; the other setters are public.
        LicenseData data = new LicenseData();
        data.setCompanyName(license.get("companyName").getString());
        data.setProductName(license.get("productName").getString());
        data.setProductType(license.get("productType").getInt());
        data.setUserLimit(license.get("userLimit").getInt());
        data.setKeyVersion(license.get(("keyVersion")).getString());
        data.setServiceEndTime(license.get("serviceEndTime").getString());
        // Only the year, month and day survive into the returned string, because the Date is
        // formatted as yyyy-MM-dd.
        data.setExpiry(DsdDateUtil.format(license.get("expiryDate").getDate(), "yyyy-MM-dd"));
        return data;
    }

    /**
     * @param property 判断设置的属性不为空
     */
    private String checkNotEmpty(String property) {
        // Only null and the empty string are rejected; a string of spaces such as " " passes and
        // is stored as it is.
        if (property == null || "".equals(property)) {
            throw new IllegalArgumentException("请完整配置license参数");
        }

        return property;

    }

    public String getCompanyName() {
        return companyName;
    }

    private void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Integer getUserLimit() {
        return userLimit;
    }

    private void setUserLimit(Integer userLimit) {
        this.userLimit = userLimit;
    }

    public String getExpiry() {
        return expiry;
    }

    private void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public String getServiceEndTime() {
        return serviceEndTime;
    }

    public void setServiceEndTime(String endTime) {
        this.serviceEndTime = endTime;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }
}
