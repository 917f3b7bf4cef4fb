/*
 * Static helpers that build parameter-validation exceptions, return localized text for a message
 * key, and check whether the logged-in user administers Confluence or a given space. Each text
 * method fetches LocaleManager from ComponentLocator on every call, picks a Locale, gets an
 * I18NBean for it through ServiceHolder and returns its text for the key. Text methods differ only
 * in how they choose the locale: the site default, the thread's authenticated user, or a user the
 * caller passes. The admin checks answer false whenever no user is logged in.
 */
package com.prilano.plugin.DueDateReminder.utils;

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

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DsdHelper {

	/**
	 * 返回参数校验异常信息
	 */
	public static DsdException getDsdException(String errMsg) {
		// The message goes into the exception as given, with no translation, under the fixed
		// PARAMETER_VALLIDATION_ERROR code.
		return new DsdException(EnumBusinessError.PARAMETER_VALLIDATION_ERROR, errMsg);
	}

	/**
	 * 获取系统默认语言的国际化
	 * @param i18n 要显示的key
	 */
	public static String getDefaultI18nText(String i18n){
		// The manager is looked up on each call rather than kept in a field, so the class holds no
		// state.
		LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
		// The site-wide locale is used here, so the result is the same whatever user is on the
		// current thread.
		Locale siteDefaultLocale = localeManager.getSiteDefaultLocale();
		I18NBean i18NBean=ServiceHolder.get(I18NBeanFactory.class).getI18NBean(siteDefaultLocale);
		return i18NBean.getText(i18n);
	}

	/**
	 * 获取当前登录用户语言的国际化
	 * @param i18n 要显示的key
	 */
	public static String getI18nText(String i18n){
		LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
		// Reads the user bound to the current request thread, so the result depends on which
		// thread calls.
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		Locale locale = localeManager.getLocale(confluenceUser);
		I18NBean i18NBean=ServiceHolder.get(I18NBeanFactory.class).getI18NBean(locale);
		return i18NBean.getText(i18n);
	}

	/**
	 * 获取指定用户语言的国际化
	 * @param i18n 要显示的key
	 * @param confluenceUser 指定用户
	 */
	public static String getI18nTextByUser(String i18n, ConfluenceUser confluenceUser){
		LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
		// The locale comes from the passed user, not the thread's user, so this works outside a
		// user's request.
		Locale locale = localeManager.getLocale(confluenceUser);
		I18NBean i18NBean=ServiceHolder.get(I18NBeanFactory.class).getI18NBean(locale);
		return i18NBean.getText(i18n);
	}

	/**
	 * 获取带参数的国际化
	 * @param i18n 要显示的key
	 * @param objects 要显示的参数
	 */
	public static String getI18nText(String i18n, Object... objects){
		LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		Locale locale = localeManager.getLocale(confluenceUser);
		I18NBean i18NBean=ServiceHolder.get(I18NBeanFactory.class).getI18NBean(locale);
		// The objects fill the placeholders of the translated pattern in order.
		return i18NBean.getText(i18n,objects);
	}

	/**
	 * 是否是confluence管理员用户
	 */
	public static Boolean isConfluenceAdminLogged() {
		ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
		if (loggedInUser == null) {
			return false;
		}
		// Only reached with a non-null user, so the permission check always gets a real user.
		PermissionManager permissionManager = (PermissionManager) DsdApp.getBean(PermissionManager.class);
		return permissionManager.isConfluenceAdministrator(loggedInUser);
	}

	/**
	 * 当前登录用户是否是该空间的管理员
	 * @param space 指定空间
	 * @return true: 是 false: 不是
	 */
	public static Boolean isSpaceAdminLogged(Space space) {
		ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
		// A null space and a missing login both give false without touching SpaceManager.
		if (space != null && loggedInUser != null) {
			SpaceManager spaceManager = (SpaceManager) DsdApp.getBean(SpaceManager.class);
			List<User> spaceAdmins = spaceManager.getSpaceAdmins(space);
			for (User spaceAdmin : spaceAdmins) {
				// Users are compared by name, not by object identity, so separate User instances
				// for the same account still match.
				if (spaceAdmin.getName().equals(loggedInUser.getName())) {
					return true;
				}
			}
			// Reached when the admin list is empty or no name matched.
			return false;
		} else {
			return false;
		}
	}
}
