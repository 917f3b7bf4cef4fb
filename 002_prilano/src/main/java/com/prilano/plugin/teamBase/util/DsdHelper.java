/*
 * Static helpers for the plugin: they turn comma-separated id strings into lists and sets, build a
 * date-keyed map of empty buckets, create DsdException instances with localized messages, and turn
 * Jira user keys and role ids into display text. Localized text always comes from getI18nHelper,
 * which builds a helper for the currently logged-in user, so i18n, the exception factories and the
 * missing-user fallback all depend on the current authentication context. The getUserName
 * overloads all end in getUserNameOrKey, so a missing user gives one consistent text. No state is
 * kept between calls.
 */
package com.prilano.plugin.teamBase.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilano.jira.plugin.common.error.DsdException;
import com.prilano.jira.plugin.common.error.EnumBusinessError;
import com.prilano.plugin.teamBase.rest.vo.UserBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class DsdHelper {

    public static List<Long> toList(String ids){
        return toList(ids, ",");
    }

    /**
     * The separator goes to String.split, so it is a regex and trailing empty tokens are dropped:
     * "1,2," gives [1, 2]. An empty token in the middle, as in "1,,2", or any non-numeric token
     * throws NumberFormatException.
     */
    public static List<Long> toList(String ids, String spiltStr){
        if (StringUtils.isEmpty(ids)) {
            return Lists.newArrayList();
        }
        return Arrays.stream(ids.split(spiltStr)).map(Long::valueOf).collect(Collectors.toList());
    }

    public static List<Integer> toIntList(String ids){
        return toIntList(ids, ",");
    }

    public static List<Integer> toIntList(String ids, String spiltStr){
        if (StringUtils.isEmpty(ids)) {
            return Lists.newArrayList();
        }
        return Arrays.stream(ids.split(spiltStr)).map(e -> Integer.valueOf(e)).collect(Collectors.toList());
    }

    /**
     * The TreeMap sorts keys as strings, and yyyy-MM-dd strings sort in date order, so callers get
     * days in calendar order. Each date starts with its own empty list for grouping.
     */
    public static <T> Map<String, List<T>> listDateMap(LocalDate start, LocalDate end){
        List<LocalDate> localDates = FineTimeHelper.listDates(start, end);
        Map<String, List<T>> dateMap = new TreeMap();
        localDates.forEach(localDate -> dateMap.put(localDate.toString("yyyy-MM-dd"), new ArrayList<>()));
        return dateMap;
    }


    public static Set<String> toStrSet(String str) {
        if (StringUtils.isEmpty(str)) {
            return Sets.newHashSet();
        }
        // Duplicate entries collapse: "a,b,a" gives {a, b}. Entries are not trimmed, so "a, b"
        // keeps " b".
        return Arrays.stream(str.split(",")).collect(Collectors.toSet());
    }



	/**
	 * The message comes from the key with no format parameters, unlike the varargs overload below,
	 * which also fixes the error type to parameter validation.
	 */
	public static DsdException getDsdException(EnumBusinessError e, String errMsgKey) {
        I18nHelper i18nHelper = getI18nHelper();

        return new DsdException(e, i18nHelper.getText(errMsgKey));
	}
    public static DsdException getDsdException(String errMsgKey, Object ... params) {
        return new DsdException(EnumBusinessError.PARAMETER_VALLIDATION_ERROR, i18n(errMsgKey, params));
    }
    /**
     * Uses errMsg as given, with no i18n lookup.
     */
    public static DsdException getDsdExceptionByMsg(String errMsg) {
        return new DsdException(EnumBusinessError.PARAMETER_VALLIDATION_ERROR, errMsg);
    }
    public static DsdException getDsdExceptionUnKnowError() {
        return getDsdException(EnumBusinessError.PARAMETER_VALLIDATION_ERROR,"com.prilano.plugin.team.errMsg.unKnowError");
    }

    public static String i18n(String key, Object ... params) {
        I18nHelper i18nHelper = getI18nHelper();
        return i18nHelper.getText(key, params);
    }

    public static I18nHelper getI18nHelper() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // The logged-in user may be null when no one is authenticated; the factory receives it as
        // is.
        I18nHelper instance = ComponentAccessor.getI18nHelperFactory().getInstance(user);
        return instance;
    }

	public static Integer getJiraHoursPerDay() {
		// The Jira time-tracking setting is parsed as an integer, so "8" gives 8 and a non-integer
		// value throws NumberFormatException.
		return Integer.valueOf(ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.timetracking.hours.per.day"));
	}

	public static String getUserName(String userKey) {
		UserManager userManager = ComponentAccessor.getUserManager();
		ApplicationUser user = userManager.getUserByKey(userKey);
		// A key with no matching user falls through to the key-plus-marker text instead of an
		// empty string.
		return getUserName(user, userKey);

	}

	public static String getUserName(ApplicationUser user) {
		if (Objects.nonNull(user)) {
			return getUserNameOrKey(user.getDisplayName(), user.getKey());
		}
		// Unlike the key-taking overloads, a null user gives an empty string.
		return "";
	}

	public static String getUserName(ApplicationUser user, String userKey) {
		if (Objects.nonNull(user)) {
			return getUserNameOrKey(user.getDisplayName(), user.getKey());
		}

		return getUserNameOrKey(null, userKey);
	}
	public static String getUserName(UserBean userBean) {
        if (Objects.nonNull(userBean)) {
            return getUserNameOrKey(userBean.getDisplayName(), userBean.getUserKey());
        }
        return "";
    }

	public static String getUserName(UserBean userBean, String userKey) {
        if (Objects.nonNull(userBean)) {
            return getUserNameOrKey(userBean.getDisplayName(), userBean.getUserKey());
        }

        return getUserNameOrKey(null, userKey);
    }

    private static String getUserNameOrKey(String displayName, String userKey) {
        if(StringUtils.isEmpty(displayName)) {
            // An empty display name means the user is treated as missing: key "u1" gives "u1("
            // plus the localized marker plus ")". A null key appears as the text "null".
            return userKey + "(" + DsdHelper.i18n("com.prilano.plugin.teamBase.common.notExist") + ")" ;
        }else {
            return displayName;
        }
    }



	/*
     * 根据用户user标识判断用户是否已离职
     * 返回: user活动状态（true:活动; false:离职或已删除)
     */
    public static boolean isActiveByUser(String user) {
		UserManager userManager = ComponentAccessor.getUserManager();
		ApplicationUser applicationAuditor = userManager.getUserByKey(user);

		// An unknown key counts as inactive, the same as a deactivated user.
		return applicationAuditor != null ? applicationAuditor.isActive() : false;
	}

    /*
     * 根据角色id判断角色的名称
     */
    public static String getRoleName(Long roleId){
    	ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		ProjectRole projectRole =  projectRoleManager.getProjectRole(roleId);

		return projectRole != null ? projectRole.getName() : null ;
    }

	/**
	 * 根据符号判断类型
	 * @param type
	 * @return
	 */
	public static String getNameByKey(String type){
		if (StringUtils.isNotEmpty(type)){
			// Matching ignores case, so "p" and "P" both give "project"; empty, null or unknown
			// codes give "".
			switch (type.toUpperCase()){
				case "U":
					return "user";
				case "P":
					return "project";
				case "T":
					return "issueType";
				case "I":
					return "issue";
				case "M":
					return "teamBase";
				default:
					break;
			}
		}
		return "";
	}
}
