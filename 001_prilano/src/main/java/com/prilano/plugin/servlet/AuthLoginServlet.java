/*
 * Signs a user into Confluence from a link that carries a username and a time-based token, then
 * redirects. doGet checks the inputs and matches the referer against the URLs from
 * WhiteListService. It then looks the user up through UserAccessor and verifies the token with
 * TokenUtil, and only when all three checks pass does it put the user into the HTTP session.
 * Whatever the outcome, the request ends with a redirect, either to a local rdUrl or to the base
 * URL read from SettingsManager, and nothing is kept between requests beyond the session.
 */
package com.prilano.plugin.servlet;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.prilano.plugin.bean.WhiteListBean;
import com.prilano.plugin.service.WhiteListService;
import com.prilano.plugin.util.TokenUtil;
import com.prilano.plugin.util.Utils;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthLoginServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AuthLoginServlet.class);

    //region Services

    private final SettingsManager settingsManager;

    private final UserAccessor userAccessor;

    private final WhiteListService whiteListService;

    //endregion

    //region Constructors

    @ConstructorProperties({"settingsManager", "userAccessor", "whiteListService"})
    public AuthLoginServlet(SettingsManager settingsManager, UserAccessor userAccessor, WhiteListService whiteListService) {
        this.settingsManager = settingsManager;
        this.userAccessor = userAccessor;
        this.whiteListService = whiteListService;
    }

    //endregion

    //region OverrideMethod

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        //参数
        String username = req.getParameter("username");
        String token = req.getParameter("token");
        // The referer query parameter, when present, takes precedence over the Referer header, so
        // a caller can name the source site explicitly.
        String referer= req.getHeader("referer");
        String paramReferer = req.getParameter("referer");
        if (paramReferer != null) {
            referer=paramReferer;
        }

        String confluenceBaseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        if(StringUtils.isEmpty(username) || StringUtils.isEmpty(token) || StringUtils.isEmpty(referer)){
            log.error("username，token，referer 不能为空！");
            resp.sendRedirect(confluenceBaseUrl);
            return;
        }
        // The shortened referer is matched against the whitelist and is also what TokenUtil hashes
        // in the place of jiraBaseUrl, so whoever issues the token must hash the same form.
        referer = Utils.urlCutoutStr(referer);

        //白名单验证
        List<String> refererList = whiteListService.getAllWhiteListBean().stream().map(WhiteListBean::getUrl).collect(Collectors.toList());
        // Matching is exact string equality through List.contains. A bad token is only logged and
        // an unknown user is silently skipped; both fall through to the redirect without signing
        // anyone in.
        if(refererList.contains(referer)){
            //用户名验证
            ConfluenceUser targetUser = userAccessor.getUserByName(username);
            if(targetUser != null){
                // token验证
                boolean verifyToken = TokenUtil.verifyToken(token, username, referer, confluenceBaseUrl);
                if(verifyToken){
                    //登入
                    HttpSession session = req.getSession(Boolean.TRUE);
                    // The current session user is read through a public getName method found by
                    // reflection, so any principal type stored under this attribute works. A
                    // failure leaves sessionUserName empty, which counts as not signed in.
                    Object sessionuser = session.getAttribute("seraph_defaultauthenticator_user");
                    String sessionUserName = "";
                    try {
                        if (sessionuser != null){
                            Method method = sessionuser.getClass().getMethod("getName");
                            sessionUserName = (String) method.invoke(sessionuser);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean alreadySigned = sessionuser != null && targetUser.getName().equals(sessionUserName);
                    if(!alreadySigned){
                        // Invalidating first and then asking for a session gives the login a new
                        // session instead of reusing the old one. The user goes under the
                        // authenticator's user attribute and the logged-out attribute is cleared.
                        // A session already held by the same user is left untouched.
                        session.invalidate();
                        session = req.getSession(Boolean.TRUE);
                        session.setAttribute("seraph_defaultauthenticator_user", targetUser);
                        session.setAttribute("seraph_defaultauthenticator_logged_out_user", null);
                    }
                }else{
                    log.error("token验证失败！");
                }
            }
        }else{
            log.error("referer 未在白名单中，收到的referer是："+referer);
        }
        //重定向
        String rdUrl = req.getParameter("rdUrl");
        // rdUrl is URL-decoded once more after getParameter has decoded it, and a malformed escape
        // makes URLDecoder throw IllegalArgumentException out of doGet.
        String decodedRdUrl = StringUtils.isNotEmpty(rdUrl) ? URLDecoder.decode(rdUrl, "utf-8") : null;
        if(StringUtils.isNotEmpty(decodedRdUrl) && isLocalUrl(decodedRdUrl, confluenceBaseUrl)){
            resp.sendRedirect(decodedRdUrl);
        }else {
            resp.sendRedirect(confluenceBaseUrl);
        }
    }

    /**
     * Accepts a redirect target only if it is a path on this site or an absolute URL under the
     * base. A leading "/" is allowed unless the next character is "/" or "\", since browsers read
     * such a value as a host. For absolute URLs the base's trailing "/" is trimmed and the URL
     * must equal the base or continue it with "/", so the base followed by ".other" is rejected.
     * An empty base rejects every absolute URL.
     */
    private static boolean isLocalUrl(String url, String baseUrl) {
        if (url.startsWith("/")) {
            return !url.startsWith("//") && !url.startsWith("/\\");
        }
        if (StringUtils.isEmpty(baseUrl)) {
            return false;
        }
        String base = StringUtils.removeEnd(baseUrl, "/");
        return url.equals(base) || url.startsWith(base + "/");
    }

    //endregion
}
