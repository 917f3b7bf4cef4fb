/*
 * Serves a WeChat Work mobile front end for linking WeChat users to Jira accounts, under the
 * /wechat path. The index page checks the plugin license first. Visitors without an OAuth code are
 * redirected to the WeChat authorize URL, and the user id from the code is cached per session
 * before the main view is rendered; approvers who follow a review link get an auditing view
 * instead. JSON endpoints report binding state and user details, submit or re-announce binding
 * applications by messaging approvers with a link back to index, unbind users, and list Jira
 * users. User ids cross the client boundary encoded by CryptoUtil and are decoded before every
 * service lookup, and every Jira call goes through an AtlassianOAuthClient carrying
 * jiraAdminAccessToken.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Strings;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.JiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CacheUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ChineseToSpell;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.JsonFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PageEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PomParse;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PropertiesFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WeChatUserUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.oauth.OAuthException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wechat")
public class WeChatIndexController {
    private static final Logger logger = Logger.getLogger(WeChatIndexController.class);

    /**
     * Base address of the Jira server; every REST call below is built on it, either directly or
     * followed by pluginBaseUrl.
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    /**
     * Fallback WeChat user id for when the OAuth code yields none; loginInfo encodes it but,
     * unlike a code-derived id, never caches it.
     */
    @Value("${defaultWeChatUserId}")
    private String defaultWeChatUserId;

    /**
     * Together with consumerPrivateKey, passed to every AtlassianOAuthClient built in this
     * controller.
     */
    @Value("${consumerKey}")
    private String consumerKey;

    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * Handed to each doGet, doGetToJson and doPostToJson call, so every Jira request here runs
     * under this one token.
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    /**
     * agentID and sCorpID are both placed into the authorize URL that getUrl builds.
     */
    @Value("${agentID}")
    private String agentID;

    /**
     * Path appended to jiraBaseUrl to reach the plugin's own REST endpoints for the license,
     * custom avatars and binding applications.
     */
    @Value("${pluginBaseUrl}")
    private String pluginBaseUrl;

    @Value("${sCorpID}")
    private String sCorpID;

    /**
     * Used by getUrl when indexUrl is empty, and by DsdHelper.localPathUrl when building the links
     * sent to approvers.
     */
    @Value("${scheme}")
    private String scheme;

    /**
     * Supplies the per-user JSON that getServerLocale turns into a Locale.
     */
    @Autowired
    private I18nController i18nController;

    /**
     * defaultLanguage and defaultCountry form the session locale set at the start of index, before
     * any user-specific language is known.
     */
    @Value("${defaultLanguage}")
    private String defaultLanguage;

    @Value("${defaultCountry}")
    private String defaultCountry;


    @Autowired
    WeChatUserFactory weChatUserFactory;
    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;
    /**
     * When non-empty, replaces the scheme, host and port prefix that getUrl would otherwise derive
     * from the request.
     */
    @Value("${indexUrl}")
    private String indexUrl;

    /**
     * Entry page of the front end, and the order of its steps matters: locale and license come
     * first, then the approver path, then the OAuth redirect when no code is present, and user
     * resolution only after that.
     */
    @RequestMapping("/index")
    public String index(@RequestParam(defaultValue = "") String view, @RequestParam(defaultValue = "") String weChatUserIdBefore, HttpSession session, String code, String state, String weChatUserId, Integer requestId, Boolean isFeedback, String quickType, Model modal, HttpServletRequest request) throws JSONException, OAuthException, IOException, URISyntaxException {
        logger.info(String.format("view = %s weChatUserIdBefore = %s code = %s state = %s weChatUserId = %s requestId = %s isFeedback = %s  ", view, weChatUserIdBefore, code, state, weChatUserId, requestId, isFeedback));
        System.currentTimeMillis();
        // Normalised to an empty string so that loginInfo always puts a quickType attribute into
        // the model.
        if (quickType == null) {
            quickType = "";
        }

        // If adding the configured language fails, the model falls back to
        // ConstantsUtils.LANGUAGE.
        try {
            modal.addAttribute("language", defaultLanguage);
        } catch (Exception e) {
            modal.addAttribute("language", ConstantsUtils.LANGUAGE);
        }

        session.setAttribute("defaultLocale", new Locale(defaultLanguage, defaultCountry));
        // Cache key tied to the HTTP session; a session id of ABC gives login-ABC. It holds the
        // encoded WeChat id, so a later request in the same session can skip the code exchange.
        String key = String.format("%s-%s", "login", session.getId());
        //判断license是否可用，如不可用显示警告页面
        if (!hasValidLicense(modal, PageEnum.WARNING, request)) {
            // Returning here skips every later step, including the OAuth redirect, so index
            // renders nothing but the warning view without a valid license; hasValidLicense has
            // already filled contextPath, version and the message.
            return PageEnum.WARNING.getName();
        }
        // A view equal to ConstantsUtils.AUDITING, together with an applicant id, goes to the
        // approver overload of loginInfo. This check runs before the code check, so this path
        // needs no OAuth round trip.
        if (ConstantsUtils.AUDITING.equals(view) && !"".equals(weChatUserIdBefore)) {
            PageEnum page = PageEnum.WARNING;
            return loginInfo(weChatUserIdBefore, weChatUserId, modal, request, key, page);
        }
        // Without an OAuth code, the browser is sent to the WeChat authorize URL, which returns to
        // this servlet path with a code parameter.
        if (StringUtils.isEmpty(code)) {
            logger.warn(getUrl(request));
            System.out.println(getUrl(request));
            return "redirect:" + getUrl(request);
        }
        // An id supplied by the client takes precedence. Because that id is non-empty, loginInfo
        // never reaches its caching step, so the raw session id passed as key goes unused.
        if (StringUtils.isNotEmpty(weChatUserId)) {
            return loginInfo(code, state, weChatUserId, requestId, isFeedback, modal, request, session.getId(), quickType);
        }
        // With no id in the request, an id cached earlier for this session under key is reused,
        // and loginInfo then skips exchanging the code.
        Object obj = CacheUtils.getCache(key);
        if (Objects.nonNull(obj) && StringUtils.isEmpty(weChatUserId)) {
            weChatUserId = (String) obj;
        }
        return loginInfo(code, state, weChatUserId, requestId, isFeedback, modal, request, key, quickType);
    }

    /**
     * Expects JSON shaped like {"values":{"language":"zh"}} and returns a Locale with that
     * language and an empty country, zh in this example; a missing values object ends in a runtime
     * exception.
     */
    public Locale getServerLocale(String json) {
        net.sf.json.JSONObject jsonObject = net.sf.json.JSONObject.fromObject(json);
        net.sf.json.JSONObject jsonObject1 = (JSONObject) jsonObject.get("values");

        String language = jsonObject1.get("language").toString();
        Locale locale = new Locale(language, "");
        return locale;
    }



    /**
     * Renders an approver's review of a binding application. weChatUserId is the approver who
     * clicked the link and weChatUserIdBefore is the applicant, both encoded. Each failed check
     * returns page, the warning view, with a localized message; only a pending application
     * switches to the auditing view.
     */
    private String loginInfo(String weChatUserIdBefore, String weChatUserId, Model modal, HttpServletRequest request, String key, PageEnum page) {
        try {

            // Only users in this bound-and-approver list may open a review; membership is tested
            // on the decoded approver id.
            List<WeChatAndJiraUserBean> users = weChatAndJiraUserService.getWeChatAndJiraUserByBindAndApprove();
            getContextPath(modal, request);
            if (checkIsApprove(users, CryptoUtil.decodeTarget(weChatUserId))) {
                if (Objects.nonNull(weChatUserId)) {
                    //判断是否在人员表存在
                    WeChatAndJiraUserBean weChatAndJiraUser = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(CryptoUtil.decodeTarget(weChatUserIdBefore));
                    if (weChatAndJiraUser == null) {
                        logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-1") + "！");
                        modal.addAttribute("jsName", page.getName());
                        String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-1") + "！";
                        modal.addAttribute("message", message);
                        return page.getName();
                    }
                    //判断用户是否已删除
                    if (weChatAndJiraUser.getJiraDelTag() == 1) {
                        modal.addAttribute("jsName", page.getName());
                        String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-8") + "！";
                        modal.addAttribute("message", message);
                        modal.addAttribute("weChatUserId", "");
                        logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-8") + "==>" + weChatAndJiraUser.getWeChatUserId());
                        return page.getName();
                    }
                    //判断后来点击的那个人
                    WeChatAndJiraUserBean weChatApproval = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(CryptoUtil.decodeTarget(weChatUserId));

                    // The approver's Jira language becomes the page language and is also stored in
                    // the session. An approver whose JiraDelTag is 1 stops the review the same way
                    // a deleted applicant does.
                    if (weChatApproval != null) {
                        Locale locale = getServerLocale(i18nController.getI18nInfo(weChatApproval.getJiraUserName()));
                        modal.addAttribute("language", locale);

                        request.getSession().setAttribute(ConstantsUtils.DEFAULT_LOCALE, locale);
                        if (weChatApproval.getJiraDelTag() == 1) {
                            modal.addAttribute("jsName", page.getName());
                            String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-8") + "！";
                            modal.addAttribute("message", message);
                            logger.warn(message);
                            return page.getName();
                        }
                    }
                    //待审核的绑定申请
                    if (weChatAndJiraUser.getIsBind() != 2 && weChatAndJiraUser.getIsBind() != 0) {
                        // isBind values other than 0 and 2 count as pending here, so 1 reaches
                        // this branch, while 0 and 2 fall to the else branch with tip-2 or tip-3.
                        modal.addAttribute("weChatUserId", weChatUserId);
                        modal.addAttribute("weChatUserIdBefore", weChatUserIdBefore);
                        modal.addAttribute("name", weChatAndJiraUser.getWeChatUserName());
                        page = PageEnum.AUDITING;
                        // The suggested Jira user name is the pinyin that ChineseToSpell produces
                        // from the applicant's WeChat display name.
                        modal.addAttribute("jiraUserName", ChineseToSpell.getPingYin(weChatAndJiraUser.getWeChatUserName()));
                        modal.addAttribute("jiraUserEmail", weChatAndJiraUser.getWeChatEmail());

                        // The comparator never returns 0 and returns 1 only when a's id is larger,
                        // so max yields the department with the highest id; ids 3, 7 and 5 give
                        // the name of 7. An empty department list makes get() throw, and the catch
                        // below turns that into tip-6.
                        modal.addAttribute("depts", weChatAndJiraUser.getDepts().stream().max((a, b) -> {
                            if (a.getId() > b.getId()) {
                                return 1;
                            }
                            return -1;
                        }).get().getName());
                        return page.getName();
                    } else {
                        // isBind 0 selects tip-2; any other value that reaches this point, which
                        // can only be 2, selects tip-3.
                        String message = weChatAndJiraUser.getIsBind() == 0 ? I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-2") + "！" : I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-3") + "！";
                        logger.warn(message);
                        modal.addAttribute("jsName", page.getName());
                        modal.addAttribute("message", message);
                        modal.addAttribute("weChatUserId", "");
                        logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-8") + "==>" + weChatApproval.getWeChatUserId());
                        return page.getName();
                    }
                } else {
                    modal.addAttribute("jsName", page.getName());
                    String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-7") + "！";
                    modal.addAttribute("message", message);
                    logger.warn(message);
                    return page.getName();
                }
            } else {
                modal.addAttribute("jsName", page.getName());
                String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-5") + "！";
                modal.addAttribute("message", message);
                logger.warn(message);
                return page.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-6") + "！";
            modal.addAttribute("jsName", page.getName());
            modal.addAttribute("message", message);
            modal.addAttribute("userId", weChatUserId);
            logger.warn(message);
            return page.getName();
        }
    }

    /**
     * Also sets version. It uses the value parsed by PomParse, or, when that is empty, a random
     * double in [0, 10) written as text, such as 4.7312…, which differs on every such request.
     */
    private void getContextPath(Model modal, HttpServletRequest request) {
        String contextPath = request.getContextPath();
        modal.addAttribute("contextPath", contextPath);

        String version = PomParse.parseVer();
        if (StringUtils.isEmpty(version)) {
            double randomValue = new Random().nextDouble() * 10;
            version = Double.toString(randomValue);
        }
        modal.addAttribute("version", version);

    }

    /**
     * Resolves the WeChat user for the main page. An explicit encoded id is used as given;
     * otherwise the OAuth code is exchanged for a user id, which is encoded and cached under key,
     * and defaultWeChatUserId is used if the exchange yields nothing. Every branch returns the
     * MAININDEX view, and only the model contents differ.
     */
    private String loginInfo(String code, String state, String weChatUserId, Integer requestId, Boolean isFeedback, Model modal, HttpServletRequest request, String key, String quickType) throws JSONException, OAuthException, IOException, URISyntaxException {
        String contextPath = request.getContextPath();
        modal.addAttribute("contextPath", contextPath);
        if (StringUtils.isEmpty(weChatUserId)) {
            String tempUser = WeChatUserUtil.getUserIdByCode(code);
            if (StringUtils.isNotEmpty(tempUser)) {
                weChatUserId = CryptoUtil.encodeSrc(tempUser);
                // Cached in encoded form, the same form index reads back and later requests carry;
                // 3600 is the lifetime argument passed to CacheUtils.
                CacheUtils.setCache(key, weChatUserId, 3600L);
            } else if (StringUtils.isNotEmpty(defaultWeChatUserId)) {
                weChatUserId = CryptoUtil.encodeSrc(defaultWeChatUserId);
            }
        }

        // Optional parameters are forwarded only when present, so the page can tell an absent
        // value apart from false or zero.
        if (Objects.nonNull(requestId)) {
            modal.addAttribute("requestId", requestId);
        }
        if (Objects.nonNull(isFeedback)) {
            modal.addAttribute("isFeedback", isFeedback);
        }
        if (Objects.nonNull(quickType)) {
            modal.addAttribute("quickType", quickType);
        }
        String version = PomParse.parseVer();
        if (StringUtils.isEmpty(version)) {
            double randomValue = new Random().nextDouble() * 10;
            version = Double.toString(randomValue);
        }
        // Objects.nonNull rules out only null, so an empty-string id still takes this branch.
        if (Objects.nonNull(weChatUserId)) {
            PageEnum page = PageEnum.MAININDEX;
            modal.addAttribute("version", version);
            modal.addAttribute("jsName", page.getName());
            modal.addAttribute("code", code);
            modal.addAttribute("weChatUserId", weChatUserId);

            // Lookups use the decoded id, while the model keeps the encoded one.
            WeChatAndJiraUserBean weChatAndJiraUser = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(CryptoUtil.decodeTarget(weChatUserId));
            // A binding whose JiraDelTag is 1 still gets the main view, but with a message and an
            // empty weChatUserId, so the page has no user to act for.
            if (weChatAndJiraUser != null && weChatAndJiraUser.getJiraDelTag() == 1) {
                modal.addAttribute("version", version);
                modal.addAttribute("jsName", page.getName());
                String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-8") + "！";
                modal.addAttribute("message", message);
                modal.addAttribute("weChatUserId", "");
                logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-8") + "==>" + weChatUserId);
                return page.getName();
            }
            // The language comes from the Jira account only when the binding has a non-empty Jira
            // user key; otherwise the defaults set in index remain.
            if (weChatAndJiraUser == null || weChatAndJiraUser.getJiraUserKey() == null || "".equals(weChatAndJiraUser.getJiraUserKey())) {
            } else {
                Locale locale = getServerLocale(i18nController.getI18nInfo(weChatAndJiraUser.getJiraUserName()));
                modal.addAttribute("language", locale);
                request.getSession().setAttribute(ConstantsUtils.DEFAULT_LOCALE, locale);

            }

            return page.getName();
        } else {
            // With no id at all, the main view gets the tip-7 message and no weChatUserId
            // attribute.
            PageEnum page = PageEnum.MAININDEX;
            modal.addAttribute("version", version);
            modal.addAttribute("jsName", page.getName());
            String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.loginInfo.tip-7") + "！";
            modal.addAttribute("message", message);
            logger.warn(message);
            return page.getName();
        }
    }

    private String getUrl(HttpServletRequest req) {
        String indexUrl_New = StringUtils.isNotEmpty(indexUrl) ? indexUrl : scheme + "://" + req.getServerName() + (req.getServerPort() == 80 ? "" : ":" + req.getServerPort());
        return PropertiesFileUtils.getValueByKey("weChatOpenBaseUrl") + "/connect/oauth2/authorize?appid=" + sCorpID + "&redirect_uri=" + indexUrl_New + req.getContextPath() + req.getServletPath() + "&response_type=code&scope=snsapi_base&agentid=" + agentID + "&state=0&flag=true#wechat_redirect";
    }

    /**
     * Answers JSON with status 200, loginState (the binding's isBind, or 0 when there is no
     * binding) and the WeChat user. For loginState 2 it adds jira_user, the Jira REST user record
     * whose avatar URLs are replaced by the plugin's custom avatar. If the WeChat user cannot be
     * found or the Jira user cannot be fetched, it answers status 500 with tip-2.
     */
    @RequestMapping(value = "/getWeChatInfo/{weChatUserId}", produces = {"application/json;charset=UTF-8"})
    @ResponseBody
    public String getweChatInfo(@PathVariable("weChatUserId") String weChatUserId) throws JSONException, OAuthException, IOException, URISyntaxException {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        if (Objects.nonNull(weChatUserId)) {
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
            int status = 0;
            WeChatAndJiraUserBean jiraUser = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(weChatUserId);
            if (jiraUser != null) {
                status = jiraUser.getIsBind();
            }
            // The local factory is tried first; the WeChat API utility is consulted only when the
            // factory has no entry.
            WeChatUser whatUser = weChatUserFactory.getWeChatUserByWeChatUserId(weChatUserId);

            if (whatUser == null) {
                whatUser = WeChatUserUtil.getWeChatUserInfo(weChatUserId);
            }
            if (Objects.isNull(whatUser)) {
                return new org.json.JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.getWeChatInfo.tip-2") + "！").toString();
            }
            // org.json builds this object from WeChatUser's bean getters.
            org.json.JSONObject projectJO = new org.json.JSONObject(whatUser);
            String userInfo = "{}";
            if (status == 2) {
                // status can be 2 only when jiraUser was found, because it stays 0 otherwise, so
                // getJiraUserKey below always has a binding to read.
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
                try {
                    userInfo = jiraoAuthClient.doGet(jiraBaseUrl + "/rest/api/2/user?key=" + jiraUser.getJiraUserKey(), jiraAdminAccessToken);
                } catch (Exception e) {
                    logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.getWeChatInfo.tip-1") + " ！ ==> ", e);
                    return new org.json.JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.getWeChatInfo.tip-2") + "！").toString();
                }
                org.json.JSONObject jiraJO = new org.json.JSONObject(userInfo);
                org.json.JSONObject jsonObject = (org.json.JSONObject) jiraJO.get("avatarUrls");
                String url = jiraBaseUrl + pluginBaseUrl + "/jiraAvatar/getCustomUserAvatar?userName=" + jiraUser.getJiraUserName();
                // The avatar endpoint is requested twice, once for the null test and once for the
                // value; a null answer is replaced by {}.
                String userAvatar = jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken) == null ? "{}" : jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
                org.json.JSONObject jiraUserAvatar = new org.json.JSONObject(userAvatar);
                org.json.JSONObject jsonObjectValues = (org.json.JSONObject) jiraUserAvatar.get("values");

                // Every avatar size entry is overwritten with the custom avatar URL; see
                // JsonToMap.
                Map<String, Object> map = JsonToMap(jsonObject, jsonObjectValues.get("avatarUrl").toString());
                jiraJO.put("avatarUrls", map);
                return new org.json.JSONObject().put("status", "200").put("loginState", status).put("weWhatUser", projectJO).put("jira_user", jiraJO).toString();
            } else {
                // In the unbound case, the state is also copied into the WeChat user object
                // itself.
                projectJO.put("status", status);
                return new org.json.JSONObject().put("status", "200").put("loginState", status).put("weWhatUser", projectJO).toString();
            }
        } else {
            logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.getWeChatInfo.tip-2") + "！");
            return new org.json.JSONObject().put("status", "500").put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.getWeChatInfo.tip-2") + "！").toString();
        }
    }

    /**
     * Copies each key of json into a new map and replaces each value with avatarUrl when avatarUrl
     * is non-empty. For example, {"48x48":"a","16x16":"b"} with c gives both keys the value c,
     * while an empty avatarUrl keeps a and b. An exception mid-loop returns the entries copied so
     * far.
     */
    public static Map<String, Object> JsonToMap(org.json.JSONObject json, String avatarUrl) {
        Map<String, Object> map = new HashMap<>();
        String key;
        Object value;
        try {
            for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                value = json.get(key);
                if (!"".equals(avatarUrl) && avatarUrl != null) {
                    value = avatarUrl;
                }
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            return map;
        }
    }

    /**
     * Submits a binding application for the decoded user through bindOpt and answers loginState 1
     * once bindOpt returns; exceptions thrown there propagate to the caller. A null or empty id
     * gets status 500 and loginState -2.
     */
    @RequestMapping(value = "/applyBinding/{weChatUserId}", produces = {"application/json;charset=UTF-8"})
    @ResponseBody
    public String applyBinding(@PathVariable("weChatUserId") String weChatUserId, HttpServletRequest request) throws JSONException, OAuthException, IOException, URISyntaxException {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        if (!Strings.isNullOrEmpty(weChatUserId)) {
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
            bindOpt(weChatUserId, request);
            return new org.json.JSONObject().put("status", "200").put("loginState", 1).toString();
        } else {
            logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-3") + " ！");
            return new org.json.JSONObject().put("status", "500").put("loginState", -2).put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-3") + "！").toString();
        }
    }

    /**
     * Posts the WeChat user's profile as JSON to the plugin's applyBinding endpoint, then notifies
     * the approvers named in the reply. The reply needs a values object holding user, the stored
     * applicant, and approveUser, an array of approvers.
     */
    private void bindOpt(String weChatUserId, HttpServletRequest request) throws OAuthException, IOException, URISyntaxException, JSONException {
        WeChatUser weChatUser = weChatUserFactory.getWeChatUserByWeChatUserId(weChatUserId);
        if (weChatUser == null) {
            weChatUser = WeChatUserUtil.getWeChatUserInfo(weChatUserId);
        }
        String url = jiraBaseUrl + pluginBaseUrl + "/wechatandjirauser/applyBinding";
        // 构建传递参数
        String jsonObject1 = com.alibaba.fastjson.JSONObject.toJSON(weChatUser).toString();
        String jsonString = com.alibaba.fastjson.JSONObject.parseObject(jsonObject1).toJSONString();
        // The content length is the UTF-8 byte count of the body, which matches the bytes streamed
        // below; a two-character Chinese name adds 6 bytes, not 2.
        long contentLength = new StringEntity(jsonString, "UTF-8").getContentLength();
        // This client is built with the endpoint URL, whereas the other clients here use
        // jiraBaseUrl.
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
        String resultValue = jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));

        //解析返回的json
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(resultValue);

        com.alibaba.fastjson.JSONObject jsonObject2 = (com.alibaba.fastjson.JSONObject) jsonObject.get("values");

        String values = jsonObject2.getString("user");
        String approveUser = jsonObject2.getString("approveUser");
        WeChatAndJiraUser mySelf = com.alibaba.fastjson.JSONObject.parseObject(values, WeChatAndJiraUser.class);
        // Nothing is sent when the reply has no user or when the approver list is empty.
        if (Objects.nonNull(mySelf)) {
            List<WeChatAndJiraUser> users = JSONArray.parseArray(approveUser, WeChatAndJiraUser.class);
            if (users.size() > 0) {
                String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-1") + "：" + mySelf.getWeChatUserName() + I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-2") + "！";
                String localPath = DsdHelper.localPathUrl(request, scheme);
                String encodeWeChatUserIdBefore = CryptoUtil.encodeSrc(mySelf.getWeChatUserId());
                // Each approver's link carries the same applicant id but the approver's own
                // encoded id, which the approver overload of loginInfo checks against the
                // bound-and-approver list.
                users.forEach(user -> {
                    String encodeWeChatUserId = CryptoUtil.encodeSrc(user.getWeChatUserId());
                    String link = String.format("%s/wechat/index?view=AUDITING&weChatUserId=%s&weChatUserIdBefore=%s", localPath, encodeWeChatUserId, encodeWeChatUserIdBefore);
                    WechatMessageUtil.sendMsgWeChatUser(user.getWeChatUserId(), message, I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-2"), link);
                });
            }
        }
    }

    /**
     * Only logs and reports loginState 2; it neither reads nor changes any binding.
     */
    @RequestMapping(value = "/bindSuccess/{weChatUserId}", produces = {"application/json;charset=UTF-8"})
    @ResponseBody
    public String bindSuccess(@PathVariable("weChatUserId") String weChatUserId) throws JSONException {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        return new org.json.JSONObject().put("status", "200").put("loginState", 2).toString();
    }

    /**
     * Returns the stored isBind of the decoded user, or 0 when no binding exists.
     */
    @RequestMapping(value = "/getBindState/{weChatUserId}", produces = {"application/json;charset=UTF-8"})
    @ResponseBody
    public String getBindState(@PathVariable("weChatUserId") String weChatUserId) throws JSONException, OAuthException, IOException, URISyntaxException {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
        WeChatAndJiraUserBean mySelf = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(weChatUserId);
        if (Objects.nonNull(mySelf)) {
            return new org.json.JSONObject().put("status", "200").put("bindState", mySelf.getIsBind()).toString();
        } else {
            return new org.json.JSONObject().put("status", "200").put("bindState", 0).toString();
        }
    }

    /**
     * Re-notifies approvers about a pending application. A user without a binding record gets a
     * new application through bindOpt, and an already bound user (isBind 2) is told so. Otherwise,
     * every user in the bound-and-approver list is messaged with an auditing link. Every answer
     * has status 200, and bindStatus is 1 except in the bound case.
     */
    @RequestMapping(value = "/remindAdministrator/{weChatUserId}", produces = {"application/json;charset=UTF-8"})
    @ResponseBody
    public String remindAdministrator(@PathVariable("weChatUserId") String weChatUserId, HttpServletRequest request) throws JSONException, OAuthException, IOException, URISyntaxException {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        // The throttle key is built from the still-encoded id, giving Approve- followed by the
        // encoded id, so it matches only keys written with that same form.
        String key = String.format("Approve-%s", weChatUserId);
        if (Objects.nonNull(weChatUserId)) {
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
            WeChatAndJiraUserBean mySelf = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(weChatUserId);

            if (!Objects.nonNull(mySelf) || mySelf.getWeChatUserId() == null) {
                //如果没有找到需要执行追加操作。
                bindOpt(weChatUserId, request);
                logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-4"));
                return new org.json.JSONObject().put("status", "200").put("bindStatus", 1).put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-5", I18nUtil.getLocal())).toString();
            }
            if (mySelf.getIsBind() == 2) {
                logger.info(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-1") + "！");
                return new org.json.JSONObject().put("status", "200").put("bindStatus", mySelf.getIsBind()).put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-1") + "！").toString();
            }
            // Approvers come from the service's bound-and-approve list here, whereas bindOpt takes
            // them from the plugin's reply.
            List<WeChatAndJiraUserBean> users = weChatAndJiraUserService.getWeChatAndJiraUserByBindAndApprove();
            // An existing entry under key suppresses the reminder; sendApproveMessage writes such
            // entries with a lifetime of 600.
            Object obj = CacheUtils.getCache(key);
            if (Objects.nonNull(obj)) {
                if (users.size() > 0) {
                    return new org.json.JSONObject().put("status", "200").put("bindStatus", 1).put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-1") + "！").toString();
                } else {
                    logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-2") + "！！");
                    return new org.json.JSONObject().put("status", "200").put("bindStatus", 1).put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-2") + "！").toString();
                }
            }
            if (!Objects.nonNull(mySelf)) {
                logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-3"));
                return new org.json.JSONObject().put("status", "200").put("bindStatus", 1).put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-3")).toString();
            }
            if (users.size() > 0) {
                //组装发送信息
                String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-1") + "：" + mySelf.getWeChatUserName() + I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-2");
                String localPath = DsdHelper.localPathUrl(request, scheme);
                String encodeWeChatUserIdBefore = CryptoUtil.encodeSrc(mySelf.getWeChatUserId());
                users.forEach(user -> {
                    String encodeWeChatUserId = CryptoUtil.encodeSrc(user.getWeChatUserId());
                    String link = String.format("%s/wechat/index?view=AUDITING&weChatUserId=%s&weChatUserIdBefore=%s", localPath, encodeWeChatUserId, encodeWeChatUserIdBefore);
                    WechatMessageUtil.sendMsgWeChatUser(user.getWeChatUserId(), message, I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-2"), link);
                });
            } else {
                logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-2"));
                return new org.json.JSONObject().put("status", "200").put("bindStatus", 1).put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-2")).toString();
            }
        }
        // Reached after the messages are sent, and also when the id is null.
        return new org.json.JSONObject().put("status", "200").put("bindStatus", 1).put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.remindAdministrator.tip-5", I18nUtil.getLocal())).toString();
    }

    /**
     * Sends an approval notice to each user, then stores weChatUserId under key with a lifetime of
     * 600, which is the entry remindAdministrator checks before sending again.
     */
    private void sendApproveMessage(String key, String weChatUserId, WeChatAndJiraUser mySelf, List<WeChatAndJiraUser> users) {
        for (WeChatAndJiraUser user : users) {
            String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-1") + "：" + mySelf.getWeChatUserName() + I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.applyBinding.tip-2") + "！";
            WechatMessageUtil.sendApproveMsg(user.getWeChatUserId(), message, I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.sendApproveMessage.tip-1") + "！");
        }
        CacheUtils.setCache(key, weChatUserId, 600L);
    }

    /**
     * Removes the binding of the decoded user through the service. Checked exceptions from
     * doUnBind are only printed, so the reply reports loginState -1 whether or not doUnBind
     * completed.
     */
    @RequestMapping(value = "/ubBind/{weChatUserId}", produces = {"application/json;charset=UTF-8"})
    @ResponseBody
    public String ubBind(@PathVariable("weChatUserId") String weChatUserId, HttpServletRequest request) throws JSONException {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        if (Objects.nonNull(weChatUserId)) {
            try {
                weChatAndJiraUserService.doUnBind(CryptoUtil.decodeTarget(weChatUserId));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (OAuthException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Clearing this session attribute drops the Jira-derived language that loginInfo
            // stored.
            if (request.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE) != null) {
                request.getSession().removeAttribute(ConstantsUtils.DEFAULT_LOCALE);
            }

            return new org.json.JSONObject().put("status", "200").put("loginState", -1).toString();
        } else {
            logger.warn(I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.ubBind.tip-1") + "！");
            return new org.json.JSONObject().put("status", "500").put("loginState", -2).put("errorMsg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.ubBind.tip-1") + "！").toString();
        }
    }

    /**
     * Renders the mainPage view with a fresh random version on every request; code and state are
     * only logged.
     */
    @RequestMapping("/mainPage")
    public String mainPage(String code, String state, Model modal) {
        logger.info(String.format("code = %s  state = %s  ", code, state));
        PageEnum page = PageEnum.MAINPAGE;
        modal.addAttribute("jsName", page.getName());

        Double randomValue = new Random().nextDouble() * 10;
        modal.addAttribute("version", randomValue.toString());
        return "mainPage";
    }

    /**
     * Renders the login view in APPLYING mode with an empty message; the parsed version is
     * discarded and a random one is used.
     */
    @RequestMapping("/applying")
    public String applying(Model modal) {
        PomParse.parseVer();
        Double randomValue = new Random().nextDouble() * 10;
        PageEnum page = PageEnum.APPLYING;
        modal.addAttribute("jsName", page.getName());
        String message = "";
        modal.addAttribute("message", message);
        modal.addAttribute("version", randomValue.toString());
        return "login";
    }


    //获取去JIRA所有用户
    @RequestMapping(value = "/getAllJiraUsers", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public Map<String, Object> getWeChatAndJiraUserByJiraUserKey(HttpServletResponse response, @RequestParam(defaultValue = "") String weChatUserId) {
        // Allows any origin and disables caching for the JSON reply. The user list comes from a
        // fixed plugin REST path rather than pluginBaseUrl, and getStringObjectMap adds whether
        // the decoded id belongs to an approver.
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        if (StringUtils.isNotEmpty(weChatUserId)) {
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
        }
        System.out.println(System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        ArrayList<JiraUser> jiraUserList = new ArrayList<JiraUser>();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
        String url = jiraBaseUrl + "/rest/prilano-WeChatWork/latest/jiraUser/getAllJiraUsers";
        return getStringObjectMap(weChatUserId, map, jiraUserList, jiraoAuthClient, url);
    }

    /**
     * Pairs every Jira user with its binding, keyed by Jira user key. A user without a binding
     * gets a placeholder of type customer with isBind 0 and only the Jira key set. The reply is
     * the list's toString, so its format follows WeChatAndJiraUser.toString.
     */
    @RequestMapping(value = "/getAllJiraUsersIsBind", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getAllJiraUsersIsBind(HttpServletResponse response, @RequestParam(defaultValue = "") String weChatUserId) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        if (StringUtils.isNotEmpty(weChatUserId)) {
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
        }
        Map<String, Object> map = new HashMap<>();
        ArrayList<JiraUser> jiraUserList = new ArrayList<JiraUser>();
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
        String url = jiraBaseUrl + "/rest/prilano-WeChatWork/latest/jiraUser/getAllJiraUsers";
        Map<String, Object> map1 = getStringObjectMap(weChatUserId, map, jiraUserList, jiraoAuthClient, url);
        List<JiraUser> jiraUserKeysList = WebUtils.castList(map1.get("jiraUserList"), JiraUser.class);
        ArrayList<WeChatAndJiraUser> list = new ArrayList<WeChatAndJiraUser>();
        // Bindings are read once into a map keyed by Jira user key, so each lookup in the loop
        // below is a map access.
        Map<String, WeChatAndJiraUser> userMaps = JsonFileUtils.getMapforWeChatAndJiraUser();
        jiraUserKeysList.forEach(jiraUser -> {
            WeChatAndJiraUser weChatAndJiraUser = userMaps.get(jiraUser.getUserKey());
            if (weChatAndJiraUser != null) {
                list.add(weChatAndJiraUser);
            } else {
                WeChatAndJiraUser weChatAndJiraUser2 = new WeChatAndJiraUser("", "", "", "", new ArrayList<>(), "", 0, "", "", "", "", false);
                weChatAndJiraUser2.setUserType("customer");
                weChatAndJiraUser2.setIsBind(0);
                weChatAndJiraUser2.setJiraUserKey(jiraUser.getUserKey());
                list.add(weChatAndJiraUser2);
            }
        });
        return list.toString();
    }

    /**
     * Unlike the same-named method above, this one makes no call to Jira: it lists the users that
     * the service's getNotBindUser returns for query, plus approveState for the decoded id.
     */
    @RequestMapping(value = "/getAllJiraUsersByQuery", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public Map<String, Object> getWeChatAndJiraUserByJiraUserKey(HttpServletResponse response, @RequestParam(defaultValue = "") String weChatUserId, String query) throws IOException, OAuthException, JSONException, URISyntaxException {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Cache-Control", "no-cache");
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));
        if (StringUtils.isNotEmpty(weChatUserId)) {
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
        }
        Map<String, Object> map = new HashMap<>();
        List<WeChatAndJiraUserBean> weChatAndJiraUserBeans = weChatAndJiraUserService.getNotBindUser(query);
        List<WeChatAndJiraUserBean> users = weChatAndJiraUserService.getWeChatAndJiraUserByBindAndApprove();
        map.put("approveState", checkIsApprove(users, weChatUserId));
        map.put("jiraUserList", weChatAndJiraUserBeans);
        return map;
    }

    /**
     * Fetches the user-list JSON from url, turns each entry of its values array into a JiraUser
     * appended to jiraUserList, then puts jiraUserList and approveState into map. Both puts follow
     * the parsing, so after any failure the error is logged and map comes back without either key.
     * isCustomer is true only for the text true, in any case.
     */
    private Map<String, Object> getStringObjectMap(@RequestParam(defaultValue = "") String weChatUserId, Map<String, Object> map, ArrayList<JiraUser> jiraUserList, AtlassianOAuthClient jiraoAuthClient, String url) {
        String result;
        try {
            result = jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
            org.json.JSONObject jsonObject = new org.json.JSONObject(result);
            org.json.JSONArray jsonArray = jsonObject.getJSONArray("values");
            //解析json字符串
            for (int i = 0; i < jsonArray.length(); i++) {
                //开始遍历
                org.json.JSONObject jo = jsonArray.getJSONObject(i);
                //通过字段获取相应的值
                JiraUser jiraUser = new JiraUser(jo.getString("userKey") != null ? jo.getString("userKey") : "",
                        jo.getString("avatar") != null ? jo.getString("avatar") : "",
                        jo.getString("userName") != null ? jo.getString("userName") : "",
                        jo.getString("displayName") != null ? jo.getString("displayName") : "",
                        jo.getString("email") != null ? jo.getString("email") : "",
                        jo.getString("isCustomer") != null && Boolean.parseBoolean(jo.getString("isCustomer")));
                jiraUserList.add(jiraUser);
            }
            // 获取所绑定的
            List<WeChatAndJiraUserBean> users = weChatAndJiraUserService.getWeChatAndJiraUserByBindAndApprove();
            map.put("approveState", checkIsApprove(users, weChatUserId));
            map.put("jiraUserList", jiraUserList);
        } catch (Exception e) {
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
        }
        return map;
    }


    /**
     * True when any entry's WeChat id equals weChatUserId; entries with ids a and b and an
     * argument of b give true. A null argument gives false.
     */
    public static boolean checkIsApprove(List<WeChatAndJiraUserBean> weChatAndJiraUserList, String weChatUserId) {
        long count = weChatAndJiraUserList.stream().filter(weChatAndJiraUser -> weChatAndJiraUser.getWeChatUserId().equals(weChatUserId)).count();
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Queries the plugin's license endpoint and expects {"values":{"hasValidLicense":...}}; only a
     * value whose text is true, in any case, counts as valid. It also fills contextPath and
     * version through getContextPath and always sets jsName to page. On failure it adds the tip-1
     * message, or tip-2 for the caught checked exceptions; runtime exceptions are not caught here.
     */
    public Boolean hasValidLicense(Model modal, PageEnum page, HttpServletRequest request) {
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, jiraBaseUrl, null);
        try {
            getContextPath(modal, request);
            String url2 = jiraBaseUrl + pluginBaseUrl + "/license/hasValidLicense";
            String result = jiraoAuthClient.doGetToJson(url2, jiraAdminAccessToken);
            org.json.JSONObject jsonObject = new org.json.JSONObject(result);
            org.json.JSONObject objectMap = (org.json.JSONObject) jsonObject.get("values");
            Boolean hasLicense = Boolean.valueOf((objectMap.get("hasValidLicense")).toString());
            if (hasLicense) {
                modal.addAttribute("jsName", page.getName());
                return true;
            } else {
                modal.addAttribute("jsName", page.getName());
                modal.addAttribute("message", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.hasValidLicense.tip-1"));
                return false;
            }
        } catch (JSONException | OAuthException | IOException | URISyntaxException e) {
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + " ==> ", e);
            modal.addAttribute("jsName", page.getName());
            modal.addAttribute("message", I18nUtil.getMessage("com.prilano.plugin.weChatWork.wechat.hasValidLicense.tip-2"));
            return false;
        }
    }


}
