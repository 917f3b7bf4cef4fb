/*
 * Static helpers for raising DsdException errors, translating message keys, reading the site base
 * URL and language, and running Jakarta Bean Validation. Translation finds a Locale, gets an
 * I18NBean through ServiceHolder and fills the key's placeholders with the given parameters. The
 * translated-exception factory calls i18n, and validateBean reports its first violation through
 * getDsdExceptionByMsg. No field is shared, so each call does its own lookups.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.component.ComponentLocator;
import com.opensymphony.module.propertyset.PropertySet;
import com.prilano.confluence.plugin.common.error.DsdException;
import com.prilano.confluence.plugin.common.error.EnumBusinessError;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DsdUtil {

	/**
	 * 返回指定业务错误的异常信息
	 */
	public static DsdException getDsdException(EnumBusinessError e, String errMsgKey) {
		return new DsdException(e, errMsgKey);
	}

	public static DsdException getDsdException(String errMsgKey, Object... params) {
		// The key is translated into the current user's locale before wrapping, unlike
		// getDsdExceptionByMsg, which keeps its text as is.
		return new DsdException(EnumBusinessError.PARAMETER_VALLIDATION_ERROR, i18n(errMsgKey, params));
	}

	public static DsdException getDsdExceptionByMsg(String errMsg) {
		return new DsdException(EnumBusinessError.PARAMETER_VALLIDATION_ERROR, errMsg);
	}

	public static String i18n(String key, Object... params) {
		LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		Locale locale = localeManager.getLocale(confluenceUser);
		I18NBean i18NBean=ServiceHolder.get(I18NBeanFactory.class).getI18NBean(locale);
		return i18NBean.getText(key, params);
	}

	/**
	 * 以目标{@code ConfluenceUser}的身份获取locale, 获取对应locale的I18N文字
	 */
	public static String i18nByUser(ConfluenceUser confluenceUser, String key, Object... params) {
		LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
		// 优先使用用户偏好设置中的locale, 没有时再交给LocaleManager
		PropertySet userProperties = ((UserAccessor)com.atlassian.sal.api.component.ComponentLocator.getComponent(UserAccessor.class))
				.getPropertySet(confluenceUser);
		// A locale saved in the user's preferences wins, and LocaleManager is asked only when none
		// is set.
		Locale locale = new ConfluenceUserPreferences(userProperties).getLocale();
		if (locale == null) {
			locale = localeManager.getLocale(confluenceUser);
		}
		I18NBean i18NBean=ServiceHolder.get(I18NBeanFactory.class).getI18NBean(locale);
		return i18NBean.getText(key, params);
	}

	public static String getConfluenceBaseUrl() {
		SettingsManager settingsManager = (SettingsManager) ComponentLocator.getComponent(SettingsManager.class);
		// The URL comes from the global settings on each call, so a changed setting shows up at
		// once.
		return settingsManager.getGlobalSettings().getBaseUrl();
	}

	/**
	 * bean验证
	 * @throws DsdException 验证不通过抛出异常
	 */
	public static <T> void validateBean(T bean) throws DsdException {
		// A new ValidatorFactory is built on every call.
		Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
		Set<ConstraintViolation<T>> constraintViolationSet = validator.validate(bean);
		if (! constraintViolationSet.isEmpty()) {
			// Only one violation's message is reported. With several violations, which one comes
			// first depends on the Set's iteration order, which Set does not define.
			throw DsdUtil.getDsdExceptionByMsg(constraintViolationSet.iterator().next().getMessage());
		}
	}

	public static String getSystemLanguage(){
		LocaleManager localeManager = (LocaleManager) ComponentLocator.getComponent(LocaleManager.class);
		if ( localeManager != null ) {
			Locale locale = localeManager.getSiteDefaultLocale();
			if ( locale != null ) {
				// Gives only the language code, such as "en" for an English locale, without
				// country.
				return locale.getLanguage();
			}
		}
		// An empty string stands for "unknown" when either the manager or the site locale is null.
		return "";
	}
}
