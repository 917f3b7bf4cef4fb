/*
 * Serves the plug-in's license page: execute takes a submitted license key and stores it through
 * LicenseService, and the getters feed the page with license status text. The key comes from the
 * bound key property or, failing that, the raw request parameter, and the act parameter picks the
 * operation. Online and offline licenses are reported separately; each offline getter reloads the
 * license record and returns an empty string when none is stored. Offline text is Chinese only,
 * while the online message follows the current user's locale.
 */
package com.prilano.plugin.DueDateReminder.view;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.prilano.common.license.data.LicenseData;
import com.prilano.plugin.DueDateReminder.license.LicenseService;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * 用于Date Reminder插件许可信息的Action
 */
@Slf4j
public class DueReminderLicenseView extends ConfluenceActionSupport {

    private final LicenseService licenseService;
    private final LocaleManager localeManager;
    /**
     * Filled from the request's key parameter through setKey; stays null when the request has
     * none.
     */
    private String key;
    
    public DueReminderLicenseView(LicenseService licenseService, LocaleManager localeManager) {
        this.licenseService = licenseService;
        this.localeManager = localeManager;
    }
    
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
    
    @Override
    @PermittedMethods(HttpMethod.GET)
    public String execute() {

        // Every branch returns SUCCESS, so a failure shows up only as a field error on "key".
        String license = key;
        log.warn("execute----------");
        // getParameterValues returns all values of a parameter as an array, or null when the
        // parameter is absent.
        Object act =getCurrentRequest().getParameterValues("act"); 
        if(Objects.isNull(license)) {
        	log.warn("license-----isNull-----");
        	// Fallback when the key property was not set: the first value of the raw key parameter
        	// is used.
        	Object keyParams  =getCurrentRequest().getParameterValues("key"); 
            if(Objects.nonNull(keyParams)) {
                JSONArray jsonArray = new JSONArray(keyParams);
                if (jsonArray.length() > 0) license = jsonArray.getString(0);
            }
        }
        // Replaces the array with its first element so the comparisons below work on a string.
        if(act !=null) {
        	act = getCurrentRequest().getParameterValues("act")[0];
        }
        
        if (act!= null && act.toString().equals("add")) {
            if(license != null) {
                // Surrounding whitespace and newlines are removed before saving, so a key pasted
                // across several lines becomes one string; a null result from createOrUpdate is
                // treated as a rejected key.
                if(licenseService.createOrUpdate(license.trim().replace("\n","")) != null) {
                    return SUCCESS;
                }else {
                	 addFieldError("key", "输入有误，请联系插件供应商。"); 
                     return SUCCESS;
                }
            
            }else {
            	   addFieldError("key", "输入有误，请联系插件供应商。"); 
            	return SUCCESS;
            }
        } else if (act!= null && act.toString().equals("close")) {
            // "close", like a missing or unknown act, does nothing but render the page again.
            return SUCCESS;
        }
        return SUCCESS;
        
     }
    
    /**
     * 判断当前是否为在线版
     * @return 返回是否在线版判断结果
     */
    public boolean isOnline() {
        return licenseService.isOnlineLicense();
    }
    
    /**
     * 返回在线版本的证书信息
     * @return 返回证书信息
     */
    public String getOnlineLicInfo() {
        // The language comes from the current user's locale; only "zh" gets Chinese text, every
        // other language gets English.
        String language = localeManager.getLocale(AuthenticatedUserThreadLocal.get()).getLanguage();
        String info = "";

        if ("zh".equals(language)) {
            if (licenseService.hasValidOnlineLicense()) {
                info = "Date Reminder for Confluence 插件的许可在有效期内。";
            } else {
                info = "Date Reminder for Confluence 插件的许可无效或已过期，请到插件管理中导入有效的许可。";
            }

        } else {
            if (licenseService.hasValidOnlineLicense()) {
                info = "The license of Date Reminder for Confluence is valid.";
            } else {
                info = "The license of Date Reminder for Confluence is invalid or expired. Please import a valid license in 'Manage apps'.";
            }
        }
        
        return info;
    }

    /**
     * 返回离线版本的证书信息
     * @return 返回证书信息
     */
    public String getOfflineLicInfo() {
        // Starts with the invalid message and switches to the valid one only when
        // hasValidOfflineLicense returns true.
        String info = "Date Reminder for Confluence 插件的许可无效或已过期，请点击下方的按钮导入有效的许可。";
        
        if (licenseService.hasValidOfflineLicense()) {
            info = "Date Reminder for Confluence 插件的许可在有效期内。";
        } 
        return info;
    }

    /**
     * 返回离线版本的用户公司信息
     * @return 用户公司名称
     */
    public String getOfflineLicCompanyInfo() {
        LicenseData lic = licenseService.getOfflineLicFromDB();
        String info = "";

        if (lic != null) {
            info = lic.getCompanyName();
        }
        return info;
    }

    /**
     * 返回离线版本的用户数限制信息
     * @return 许可限定的用户数量信息
     */
    public String getOfflineLicUserInfo() {
        LicenseData lic = licenseService.getOfflineLicFromDB();
        String info = "";

        if (lic != null) {
            // A user limit of -1 is shown as the unlimited label; when Confluence has more users
            // than allowed, an over-limit note is appended, e.g. a limit of 50 exceeded shows "50"
            // followed by the note.
            info = lic.getUserLimit().intValue() == -1 ? "不限" : lic.getUserLimit().toString();
            if (!licenseService.isNumOfUsersValid()) {
                info += "（Confluence 用户数超出许可用户数）";
            }
        }
        return info;
    }

    /**
     * 返回离线版本的许可到期时间信息
     * @return 许可到期时间信息
     */
    public String getOfflineLicLicEndTimeInfo() {
        LicenseData lic = licenseService.getOfflineLicFromDB();
        String info = "";

        if (lic != null) {
            // The sentinel expiry value is shown as the permanent label, any other stored expiry
            // string as is, with an expired note appended when the end date check fails.
            info = "9999-12-31".equals(lic.getExpiry()) ? "永久" : lic.getExpiry();

            if (!licenseService.isLicEndDateValid()) {
                info += "（许可已到期）";
            }
        }
        return info;
    }

    /**
     * 返回服务到期时间信息
     * @return 服务到期时间信息
     */
    public String getOfflineLicServiceEndTimeInfo() {
        LicenseData lic = licenseService.getOfflineLicFromDB();
        String info = "";

        if (lic != null) {
            // Same rule as the expiry text, applied to the service end time and the service end
            // date check.
            info = "9999-12-31".equals(lic.getServiceEndTime()) ? "永久" : lic.getServiceEndTime();

            if (!licenseService.isServiceEndDateValid()) {
                info += "（服务已到期，您不能使用该版本的 Date Reminder for Confluence 插件）";
            }
        }
        return info;
    }
}
