/*
 * Converts "yyyy-MM-dd HH:mm" wall-clock strings from one time zone to another, and looks up time
 * zone IDs for the current user, for a user given by key, or for the JVM default. Conversion
 * parses the string as a moment in the source zone, then formats that moment in the target zone.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.prilano.plugin.DueDateReminder.bean.DateAndTimeBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class TimeZoneUtils {

    private static final Logger LOGGER = Logger.getLogger(TimeZoneUtils.class);
    
    /**
     * @param   originalTimeZone_String 原始的时间字符串
     * @param   originalTimeZoneId      原始的时间的时区Id
     * @param   targetTimeZoneId        目标时间的时区Id
     * @return  时差处理过后目标时间的时区的时间
     */
    public static DateAndTimeBean parse2TargetTimeZone(String originalTimeZone_String, String originalTimeZoneId, String targetTimeZoneId) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown ID is
        // treated as GMT rather than rejected.
        TimeZone timeZone1 = TimeZone.getTimeZone(originalTimeZoneId);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf1.setTimeZone(timeZone1);
        Date date = null; // 原始的Date对象(原始字符串时区为原始的时区)
        try {
            // The parser is lenient by default, so out-of-range fields such as minute 75 roll over
            // rather than fail. For example, 10:30 in Asia/Shanghai (UTC+8) becomes 02:30 in UTC,
            // and any time before 08:00 moves back one day.
            date = sdf1.parse(originalTimeZone_String);
        } catch (ParseException e) {
            // On a parse failure the exception is logged and printed, and date stays null.
            LOGGER.error("=== TimeZoneUtils.parse2TargetTimeZone --- ParseException");
            LOGGER.error(e);
            e.printStackTrace();
        }

        TimeZone timeZone2 = TimeZone.getTimeZone(targetTimeZoneId);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf2.setTimeZone(timeZone2);

        // The result carries only the formatted string in the target zone, at minute precision.
        return new DateAndTimeBean(sdf2.format(date));
    }

    /**
     * @return    Confluence当前用户时区的Id
     */
    public static String getCurrentUserTimeZoneId() {
        // The user is the one bound to the current request thread.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(currentUser);
        // This returns the ID of the time zone in the user's Confluence preferences, e.g.
        // "Asia/Shanghai".
        return userPreferences.getTimeZone().getID();
    }

    /**
     * @param   userKey 目标用户的UserKey
     * @return  目标用户时区的Id, 用户不存在时为服务器时区的Id
     */
    public static String getUserTimeZoneId(String userKey) {
        UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
        // An unknown key falls back to the server's default zone instead of failing.
        if (user != null)
        {
            ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(user);
            return userPreferences.getTimeZone().getID();
        }
        else
            return getConfluenceServerTimeZoneId();
    }
    /**
     * @return    Confluence服务器时区的Id
     */
    public static String getConfluenceServerTimeZoneId() {
        // This is the JVM default zone of the process running Confluence.
        return TimeZone.getDefault().getID();
    }
}
