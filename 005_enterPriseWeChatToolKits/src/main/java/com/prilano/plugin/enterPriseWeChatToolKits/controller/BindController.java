/*
 * Handles an administrator's decision on a WeChat Work user's request to bind to a JIRA account,
 * and serves the plugin version over JSONP. The approve and reject endpoints both follow the same
 * steps. Each decodes the WeChat user id when called from the auditing view, checks its
 * parameters, and updates the binding through WeChatAndJiraUserService. On success it messages the
 * user a link to the wechat index page carrying the re-encoded id. Each answers with a JSON string
 * whose status is "200", "400" or "500", together with a msg.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.wechadepartment.WeChatDepartmentImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.wechatandjirauser.WeChatAndJiraUserImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PomParse;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 绑定用户Controller
 */
@Controller
@RequestMapping(value = "/bind")
public class BindController {
    /**
     * Passed to DsdHelper.localPathUrl with the request to build the base of the link sent to the
     * user.
     */
    @Value("${scheme}")
    private String scheme;
    private static final Logger logger = Logger.getLogger(BindController.class);

    @Autowired
    WeChatAndJiraUserImpl weChatAndJiraUserImpl;

    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;

    @Autowired
    WeChatDepartmentImpl weChatDepartmentImpl;


    /**
     * 同意绑定用户的申请，并做绑定工作
     * @param weChatUserId 微信用户ID
     * @param jiraUserKey Jira用户key
     * @param jiraUserName Jira用户name
     * @param jiraUserEmail Jira用户的邮箱
     * @param view 是否是审核
     */
    @RequestMapping(value = "/approveAndDoBindForWeChatUser", method = RequestMethod.POST)
    @ResponseBody
    public String approveAndDoBindForWeChatUser(@RequestParam String weChatUserId, @RequestParam String jiraUserKey,
                                                @RequestParam String jiraUserName, @RequestParam String jiraUserEmail,
                                                @RequestParam(defaultValue = "") String view,
                                                HttpServletResponse response,HttpServletRequest request) throws JSONException, OAuthException, IOException, URISyntaxException {
        //跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        //防止浏览器中出现缓存信息
        response.setHeader("Cache-Control", "no-cache");

        logger.info(String.format("weChatUserId = %s jiraUserKey = %s jiraUserName = %s jiraUserEmail = %s view = %s ",weChatUserId,jiraUserKey,jiraUserName,jiraUserEmail,view));

        JSONObject jo=new JSONObject();
        // Only the auditing view sends the id in the form made by CryptoUtil.encodeSrc; any other
        // view value, including the default "", uses it as given.
        if (ConstantsUtils.AUDITING.equals(view)){
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
        }
        // The check runs after decoding, so a decode that yields null or "" also gets status
        // "400". The JIRA user name and email must be non-empty, though only weChatUserId and
        // jiraUserKey are passed to bindUser.
        if (weChatUserId==null||"".equals(weChatUserId)||jiraUserKey == null||"".equals(jiraUserKey)||jiraUserName==null||"".equals(jiraUserName)||jiraUserEmail==null||"".equals(jiraUserEmail)){
            jo.put("status","400").put("msg",I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.paramError"));
            logger.error(String.format("bind --> approveAndDoBindForWeChatUser ==> weChatUserId = %s   jiraUserKey = %s jiraUserName = %s jiraUserEmail = %s", weChatUserId,jiraUserKey ,jiraUserName,jiraUserEmail));
            return jo.toString();
        }
        // A false result from bindUser produces status "500", and the user gets no message.
        boolean b = weChatAndJiraUserService.bindUser(weChatUserId,jiraUserKey);
        if (b){
            String localPath = DsdHelper.localPathUrl(request,scheme);
            // The id is encoded again for the link, the same form the auditing view decodes, so
            // the link reads localPath + "/wechat/index?weChatUserId=" + encoded id.
            String encodeWeChatUserId = CryptoUtil.encodeSrc(weChatUserId);
            String link = String.format("%s/wechat/index?weChatUserId=%s",localPath,encodeWeChatUserId);
            String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.bind.approveAndDoBindForWeChatUser.tip-1");
            // The notification is sent only after bindUser has reported success.
            WechatMessageUtil.sendMsgWeChatUser(weChatUserId,message,I18nUtil.getMessage("com.prilano.plugin.weChatWork.bind.approveAndDoBindForWeChatUser.tip-2"),link);
            jo.put("status","200").put("msg","ok");
        }else {
            jo.put("status","500").put("msg",I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.unknownError"));
            logger.error("bind --> approveAndDoBindForWeChatUser ==> " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.unknownError"));
        }
        return jo.toString();
    }

    /**
     * 拒绝绑定用户的申请，并做相应的工作
     * @param weChatUserId 微信用户ID
     * @param view 是否是审核
     */
    @RequestMapping(value = "/rejectBindApplication", method = RequestMethod.POST)
    @ResponseBody
    public String rejectBindApplication(@RequestParam(defaultValue = "") String view, @RequestParam String weChatUserId,
                                        HttpServletResponse response, HttpServletRequest request) throws JSONException, OAuthException, IOException, URISyntaxException {
        //跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        //防止浏览器中出现缓存信息
        response.setHeader("Cache-Control", "no-cache");

        logger.info(String.format("view = %s weChatUserId = %s  ",view,weChatUserId));

        JSONObject jo=new JSONObject();
        // Same decoding rule as in approveAndDoBindForWeChatUser: only the auditing view's id is
        // decoded.
        if (ConstantsUtils.AUDITING.equals(view)){
            weChatUserId = CryptoUtil.decodeTarget(weChatUserId);
        }
        // Only the WeChat user id is required to reject; an empty result after decoding gives
        // status "400".
        if (weChatUserId==null||"".equals(weChatUserId)){
            jo.put("status","400").put("msg",I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.paramError"));
            logger.error(String.format("bind --> approveAndDoBindForWeChatUser ==> weChatUserId = %s  ", weChatUserId));
            return jo.toString();
        }
        // A false result from rejectBindApplication produces status "500", and the user gets no
        // message.
        boolean b = weChatAndJiraUserService.rejectBindApplication(weChatUserId);
        if (b){
            String localPath = DsdHelper.localPathUrl(request,scheme);
            // As in approval, the link carries the re-encoded id so the index page receives the
            // same id form.
            String encodeWeChatUserId = CryptoUtil.encodeSrc(weChatUserId);
            String link = String.format("%s/wechat/index?weChatUserId=%s",localPath,encodeWeChatUserId);
            String message = I18nUtil.getMessage("com.prilano.plugin.weChatWork.bind.rejectBindApplication.tip-1");
            WechatMessageUtil.sendMsgWeChatUser(weChatUserId,message,I18nUtil.getMessage("com.prilano.plugin.weChatWork.bind.rejectBindApplication.tip-2"),link);
            logger.info(String.format("bind --> rejectBindApplication ==> " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.bind.rejectBindApplication.tip-2") + " weChatUserId = %s  ",weChatUserId));
            jo.put("status","200").put("msg","ok");
        }else {
            jo.put("status","500").put("msg",I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.unknownError"));
            logger.error("bind --> rejectBindApplication ==> " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.unknownError"));
        }
        return jo.toString();
    }

    /**
     * Answers a JSONP request: the body is the callback name wrapping a JSON object whose
     * "version" comes from PomParse.parseVer(). callback is a required parameter.
     */
    @RequestMapping(value = "/getVersion",produces = "application/json")
    @ResponseBody
    public String getVersion(@RequestParam("callback") String callback, HttpServletResponse response) throws JSONException {
        //跨域
        response.setHeader("Access-Control-Allow-Origin", "*");
        //防止浏览器中出现缓存信息
        response.setHeader("Cache-Control", "no-cache");

        JSONObject jo = new JSONObject();
        jo.put("version", PomParse.parseVer());
        //只保留回调函数名中合法的字符
        String safeCallback = callback.replaceAll("[^\\w$.]", "");
        return safeCallback + "(" + jo.toString() + ")";
    }

}
