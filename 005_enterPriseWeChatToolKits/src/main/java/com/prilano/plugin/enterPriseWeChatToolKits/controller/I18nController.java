/*
 * Returns a user's language and country as JSON for the WeChat front end.
 * getI18nInternationalization decrypts the incoming WeChat user id and maps it to the linked Jira
 * user name through WeChatAndJiraUserService. It passes that name to getI18nInfo, which asks a
 * plugin endpoint on Jira through an OAuth client signed with the admin token. When the name is
 * empty or that call fails, getDefaultLocale builds the answer from configured or built-in
 * defaults in the same JSON shape.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description 国际化
 */
@Controller
@RequestMapping("/i18nInternationalization")
public class I18nController {

    private final static Logger logger = Logger.getLogger(I18nController.class);

    /**
     * jira url
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    /**
     * consumerKey
     */
    @Value("${consumerKey}")
    private String consumerKey;

    /**
     * consumerPrivateKey
     */
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * jira 管理员 token
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    /**
     * 插件 base url
     */
    @Value("${pluginBaseUrl}")
    private String pluginBaseUrl;

    /**
     * 默认语言
     */
    @Value("${defaultLanguage}")
    private String defaultLanguage;

    /**
     * 默认国家
     */
    @Value("${defaultCountry}")
    private String defaultCountry;

    /**
     * Maps a decrypted WeChat user id to the stored link that carries the Jira user name.
     */
    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;

    /**
     * @param weChatUserId 微信id
     * @throws JSONException 异常
     * @Description 描述: 获取用户 国际化 资料
     */
    @RequestMapping(value = "getI18nInternationalization", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getI18nInternationalization(@RequestParam String weChatUserId) throws JSONException {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        try {
            //微信用户id解密
            WeChatAndJiraUserBean weChatAndJiraUser = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(CryptoUtil.decodeTarget(weChatUserId));
            // The assert only runs when the JVM enables assertions; otherwise a missing link
            // surfaces as a NullPointerException on the next line, which none of the catch clauses
            // here handle.
            assert weChatAndJiraUser != null;
            return getI18nInfo(weChatAndJiraUser.getJiraUserName());
        } catch (JSONException e) {
            // JSON errors are logged and the OAuth, URI and IO errors are printed; both paths end
            // in the status "500" object below.
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
        } catch (OAuthException | URISyntaxException | IOException e) {
            e.printStackTrace();
        }
        return new JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.serverException") + "！").toString();
    }


    /**
     * @param userName 用户名
     * @return json
     * @throws JSONException 异常
     * @Description 描述: 获取用户 国际化 信息
     */
    public String getI18nInfo(String userName) throws JSONException {
        // A null or "" user name goes straight to the default locale without a remote call.
        if (!Objects.isNull(userName) && !Objects.equals(userName, "")) {
            try {
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
                // The user name is appended unencoded; e.g. "alice" gives jiraBaseUrl +
                // pluginBaseUrl +
                // "/jiraInternationalization/getInternationalization?userName=alice", and the
                // endpoint's JSON body is returned as is.
                String url2 = jiraBaseUrl + pluginBaseUrl + "/jiraInternationalization/getInternationalization?userName=" + userName;
                return jiraoAuthClient.doGetToJson(url2, jiraAdminAccessToken);
            } catch (Exception e) {
                logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
                // Any failure of the remote call is hidden from the caller behind the default
                // locale.
                return getDefaultLocale();
            }
        } else {
            return getDefaultLocale();
        }
    }

    /**
     * 获取默认语言
     *
     * @return 返回详情
     */
    public String getDefaultLocale() {
        // Built-in default from ConstantsUtils, replaced when defaultLanguage is non-empty, in
        // which case it is paired with defaultCountry.
        Locale locale = new Locale(ConstantsUtils.LANGUAGE, ConstantsUtils.COUNTRY);
        if (!Objects.isNull(defaultLanguage) && !"".equals(defaultLanguage)) {
            locale = new Locale(defaultLanguage, defaultCountry);
        }
        logger.error("locale=====>" + locale.toString());
        // Hand-built JSON in the remote shape; e.g. language "zh" and country "CN" give
        // {"msg":"","values":{"country":"CN","language":"zh"},"status":"200"}, with Locale
        // lower-casing the language and upper-casing the country.
        return "{\"msg\":\"\",\"values\":{\"country\":\"" + locale.getCountry() + "\",\"language\":\"" + locale.getLanguage() + "\"},\"status\":\"200\"}";
    }

}
