/*
 * Copies license settings between this bean and a license3j License in both directions.
 * setDataToPJVLicense writes each field as a named feature and sets the license expiry. The static
 * getDataFromPJVLicense reads the same feature names back into a new instance. Both methods must
 * use identical feature names, or values are lost on the round trip.
 */
package com.prilano.common.license.data;

import com.prilano.common.license.util.DsdDateUtil;

import javax0.license3j.Feature;
import javax0.license3j.License;

public class PJVLicenseData {

    private String companyName;
    private String productName;
    private String serverLicenseIp;
    /**
     * These counts are Integer rather than int, so they can be null until a setter or the license
     * reader fills them.
     */
    private Integer numOfHelixServers;
    private Integer userLimit;
    private String expiry;
    private String serviceEndTime;
    private String keyVersion;

    /**
     * Fills the given license with this data
     * @param license the license to add the features to
     */
    public void setDataToPJVLicense(License license) {
        // Features are added one at a time, and checkNotEmpty throws before its add. If
        // serverLicenseIp is empty, companyName and productName are already in the license when
        // the exception leaves, so the license is left partly filled.
        license.add(Feature.Create.stringFeature("companyName", checkNotEmpty(companyName)));
        license.add(Feature.Create.stringFeature("productName", checkNotEmpty(productName)));
        license.add(Feature.Create.stringFeature("serverLicenseIp", checkNotEmpty(serverLicenseIp)));
        license.add(Feature.Create.intFeature("numOfHelixServers", numOfHelixServers));
        license.add(Feature.Create.intFeature("userLimit", userLimit));
        // keyVersion skips checkNotEmpty, so a null or empty value is not rejected here as the
        // other string fields are.
        license.add(Feature.Create.stringFeature("keyVersion", keyVersion));
        license.add(Feature.Create.stringFeature("serviceEndTime", checkNotEmpty(serviceEndTime)));
        // The expiry goes through License.setExpiry rather than a named string feature, so it is
        // stored as a date and read back under the expiryDate name.
        license.setExpiry(DsdDateUtil.parseDate(checkNotEmpty(expiry)));
    }

    /**
     * Get data from a PJV license and set it to a new data instance
     * @param license the license to read
     * @return the data read from the license
     */
    public static PJVLicenseData getDataFromPJVLicense(License license){
        PJVLicenseData licenseData = new PJVLicenseData();
        licenseData.setCompanyName(license.get("companyName").getString());
        licenseData.setProductName(license.get("productName").getString());
        licenseData.setServerLicenseIp(license.get("serverLicenseIp").getString());
        licenseData.setNumOfHelixServers(license.get("numOfHelixServers").getInt());
        licenseData.setUserLimit(license.get("userLimit").getInt());
        licenseData.setKeyVersion(license.get("keyVersion").getString());
        licenseData.setServiceEndTime(license.get("serviceEndTime").getString());
        // The expiry string is rebuilt from the stored date in the "yyyy-MM-dd HH:mm:ss" pattern,
        // so getExpiry may differ in form from the string first written.
        licenseData.setExpiry(DsdDateUtil.format(license.get("expiryDate").getDate(), "yyyy-MM-dd HH:mm:ss"));
        return licenseData;
    }


    /**
     * Rejects only null and the empty string. A value of spaces, such as " ", passes and is
     * written unchanged.
     */
    private String checkNotEmpty(String property) {
        if(property != null && !"".equals(property)) {
            return property;
        } else {
            throw new IllegalArgumentException("请完整配置license参数");
        }
    }

    /**
     * @return the companyName
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     * @param companyName the companyName to set
     */
    private void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * @return the userLimit
     */
    public Integer getUserLimit() {
        return userLimit;
    }

    /**
     * @param userLimit the userLimit to set
     */
    private void setUserLimit(Integer userLimit) {
        this.userLimit = userLimit;
    }

    /**
     * @return the expiry
     */
    public String getExpiry() {
        return expiry;
    }

    /**
     * @param expiry the expiry to set
     */
    private void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getServerLicenseIp() {
        return serverLicenseIp;
    }

    public void setServerLicenseIp(String serverLicenseIp) {
        this.serverLicenseIp = serverLicenseIp;
    }

    public Integer getNumOfHelixServers() {
        return numOfHelixServers;
    }

    public void setNumOfHelixServers(Integer numOfHelixServers) {
        this.numOfHelixServers = numOfHelixServers;
    }

    public String getServiceEndTime() {
        return serviceEndTime;
    }

    public void setServiceEndTime(String serviceEndTime) {
        this.serviceEndTime = serviceEndTime;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }
}
