/*
 * Admin-only REST endpoints under /license that report and change the plugin's license state. In
 * offline mode, license data and validity come from LicenseManager. In online mode, validity comes
 * from SecretKeyManager and is paired with a localized result message. loadLicenseInfo returns
 * both modes in the same OfflineLicenseData shape, with an offline flag so the client can tell
 * them apart. The remaining endpoints expose the evaluation-limit flags from EvaluationLicenseUtil
 * and SpecialFieldUtil, and accept pasted key text.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.atlassian.plugin.RequirePermission;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.license.LicenseManager;
import com.prilano.plugin.DueDateReminder.license.OfflineLicenseData;
import com.prilano.plugin.DueDateReminder.license.SecretKeyManager;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.license.EvaluationLicenseUtil;
import com.prilano.plugin.DueDateReminder.utils.license.PluginInfo;
import com.prilano.plugin.DueDateReminder.utils.license.SpecialFieldUtil;

import java.util.HashMap;
import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Path("/license")
@Consumes({"application/json"})
@Produces({"application/json"})
@RequirePermission("admin")
@Slf4j
public class LicenseResource {
    private final LicenseManager licenseManager;
    private final SecretKeyManager secretKeyManager;

    @Inject
    public LicenseResource(LicenseManager licenseManager, SecretKeyManager secretKeyManager) {
        this.licenseManager = licenseManager;
        this.secretKeyManager = secretKeyManager;
    }
    //加载授权信息
    @GET
    @Path("loadLicenseInfo")
    public Response getLicenseInfo() {
        OfflineLicenseData offlineLicenseData;
        // A null from convertLicenseData is replaced by an empty object, so the validity flag can
        // still be set and returned.
        if (PluginInfo.isOffline()) {
            offlineLicenseData = licenseManager.convertLicenseData();
            if (Objects.isNull(offlineLicenseData)) {
                offlineLicenseData = new OfflineLicenseData();
            }
            offlineLicenseData.setValid(licenseManager.isValidOffline());
        } else {
            // Online mode carries only validity and a localized valid or invalid message, with no
            // offline license fields.
            offlineLicenseData = new OfflineLicenseData();
            offlineLicenseData.setValid(secretKeyManager.isOnLineValidLicense());
            String resultText;
            if (secretKeyManager.isOnLineValidLicense()){
                resultText = DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.isValidLicense");
            }else {
                resultText = DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.isInvalidLicense");
            }
            offlineLicenseData.setResult(resultText);
        }
        // The mode flag is set after both branches, so every response says which path produced it.
        offlineLicenseData.setOffline(PluginInfo.isOffline());
        return Resp.ok(offlineLicenseData);
    }
    //更新授权信息
    @POST
    @Path("updateLicenseInfo")
    public Response updateLicenseInfo(@QueryParam("licenseContent") String licenseContent) {
        // A non-null result from LicenseManager means the content was accepted. A null result
        // returns the error response.
        if (Objects.nonNull(licenseManager.updateLicenseInfo(licenseContent))) {
            licenseManager.updateLicenseInfo(licenseContent);
            return Resp.ok();
        }
        return Resp.err("无效许可");
    }

    @GET
    @Path("isShowLicExpireAlert")
    public Response isShowLicExpireAlert(){
        HashMap<String, Object> map = new HashMap<>();
        boolean overThreeOrExpired = EvaluationLicenseUtil.isOverThreeOrExpired();
        map.put("isShowLicExpireAlert", secretKeyManager.isShowLicExpireAlert());
        map.put("isOverThreeOrExpired",overThreeOrExpired);
        map.put("isLimitUseNumber", SpecialFieldUtil.IS_LIMIT_USE_NUMBER);
        // The over-three banner text is sent only when IS_LIMIT_USE_NUMBER is 0 and the evaluation
        // is over three or expired. In every other case the generic expiry text is sent, even when
        // isShowLicExpireAlert is false, so the client decides whether to show it.
        if (SpecialFieldUtil.IS_LIMIT_USE_NUMBER == 0 && overThreeOrExpired){
            map.put("licenseExpireAlertBanner", DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.properties.isOverThreeCounts"));
        }else {
            map.put("licenseExpireAlertBanner",DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.license.properties.licenseExpireAlertBanner"));
        }
        log.info("Why is the packaging in the test branch unsuccessful . .");
        return Resp.ok(map);
    }

    @GET
    @Path("getLicenseValues")
    public Response getLicenseValues(){
        HashMap<String, Object> map = new HashMap<>();
        // Returns the same two flags as isShowLicExpireAlert, without banner text or the alert
        // decision.
        map.put("isOverThreeOrExpired",EvaluationLicenseUtil.isOverThreeOrExpired());
        map.put("isLimitUseNumber",SpecialFieldUtil.IS_LIMIT_USE_NUMBER);
        return Resp.ok(map);
    }

    @POST
    @Path("createOrUpdateKey")
    public Response createOrUpdateKey(@QueryParam("content") String content){
        // Trims the text, removes newlines and turns spaces into plus signs. This reverses
        // query-string form decoding, which reads '+' as a space. For example, "ab cd\nef" becomes
        // "ab cdef" and then "ab+cdef". A missing content parameter is null, and trim then throws.
        String licenseLines = content.trim().replaceAll("\n", "").replaceAll(" ", "+");
        return Resp.ok(secretKeyManager.createOrUpdateKey(licenseLines));
    }

    @GET
    @Path("getIsLicenseKeyValue")
    public Response getIsLicenseKeyValue() {
        // The value from SecretKeyManager is passed through unchanged.
        return Resp.ok(secretKeyManager.getIsLicenseKeyValue());
    }
}
