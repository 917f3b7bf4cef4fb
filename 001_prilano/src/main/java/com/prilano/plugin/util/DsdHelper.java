/*
 * Static helpers for plugin code: wrapping a message in a DsdException, resolving i18n keys in the
 * site default locale or in the current user's locale, and checking whether the logged-in user
 * administers Confluence or a given space. Each call looks up its services afresh through
 * ComponentLocator, ServiceHolder or DsdApp, and the class keeps no state.
 */
package com.prilano.plugin.util;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.confluence.plugin.common.error.DsdException;
import com.prilano.confluence.plugin.common.error.EnumBusinessError;

import java.util.List;
import java.util.Locale;

public class DsdHelper {

    //region Public Methods

    public static DsdException getDsdException(String errMsg) {
        // Every exception built here carries PARAMETER_VALLIDATION_ERROR, whatever the message
        // says.
        EnumBusinessError e = EnumBusinessError.PARAMETER_VALLIDATION_ERROR;
        return new DsdException(e, errMsg);
    }

    /**
     * 获取默认语言的i18n
     *
     * @param i18n i18n的配置key值
     * @return 默认语言的i18n值
     */
    public static String getDefaultI18nText(String i18n) {
        // Uses the site default locale, so the text is the same for every user regardless of their
        // own language setting.
        LocaleManager localeManager = ComponentLocator.getComponent(LocaleManager.class); //获取到的Locale为系统默认的语言
        Locale siteDefaultLocale = localeManager.getSiteDefaultLocale();
        I18NBean i18NBean =  ServiceHolder.get(I18NBeanFactory.class).getI18NBean(siteDefaultLocale);
        return i18NBean.getText(i18n);
    }

    /**
     * 获取登录用户的i18n
     *
     * @param i18n i18n的配置key值
     * @return 登录用户的i18n值
     */
    public static String getI18nText(String i18n) {
        LocaleManager localeManager = ComponentLocator.getComponent(LocaleManager.class);
        // The user comes from the current thread's authentication context, so the locale follows
        // whoever is signed in on the request being handled.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        Locale locale = localeManager.getLocale(confluenceUser);
        I18NBean i18NBean = ServiceHolder.get(I18NBeanFactory.class).getI18NBean(locale);
        return i18NBean.getText(i18n);
    }

    /**
     * 获取登录用户的i18n
     *
     * @param i18n i18n的配置key值
     * @param params i18n中的参数值列表
     * @return 登录用户的i18n值
     */
    public static String getI18nText(String i18n, Object... params) {
        LocaleManager localeManager = ComponentLocator.getComponent(LocaleManager.class);
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        Locale locale = localeManager.getLocale(confluenceUser);
        I18NBean i18NBean = ServiceHolder.get(I18NBeanFactory.class).getI18NBean(locale);
        // params are handed to the I18NBean together with the key, to fill the placeholders of the
        // resolved message.
        return i18NBean.getText(i18n, params);
    }

    public static Boolean isConfluenceAdminLogged(){
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        // Anonymous requests count as non-admin and never reach the permission check.
        if(loggedInUser == null){
            // 未登录用户
            return Boolean.FALSE;
        }
        PermissionManager permissionManager = DsdApp.getBean(PermissionManager.class);
        return permissionManager.isConfluenceAdministrator(loggedInUser);
    }

    /**
     * Returns FALSE for a null space or when nobody is logged in. Otherwise it scans the space's
     * admins, compares usernames with case-sensitive equals and returns TRUE on the first match.
     */
    public static Boolean isSpaceAdminLogged(Space space){
        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        if(space == null || loggedInUser == null){
            return Boolean.FALSE;
        }
        SpaceManager spaceManager = DsdApp.getBean(SpaceManager.class);
        List<User> spaceAdmins = spaceManager.getSpaceAdmins(space);
        for(User spaceAdmin: spaceAdmins){
            if(spaceAdmin.getName().equals(loggedInUser.getName())){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


   //endregion
}
