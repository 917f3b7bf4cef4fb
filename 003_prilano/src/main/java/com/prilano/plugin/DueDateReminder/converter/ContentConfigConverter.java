/*
 * Builds a display ContentConfigBean from a stored ContentConfigEntity. It first fixes the
 * reminder date and time: a missing date becomes today, and the date and time are shifted from the
 * Confluence server's time zone into the creator's time zone. It then copies the plain fields,
 * parses the JSON user groups and splits the comma-separated user columns. A missing reminder unit
 * becomes -1, and when a creator key is set, the creator's name, picture and time zone are added.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.alibaba.fastjson2.JSON;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.ConfluenceUserBean;
import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;
import com.prilano.plugin.DueDateReminder.bean.DateAndTimeBean;
import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;
import com.prilano.plugin.DueDateReminder.constants.AppConstant;
import com.prilano.plugin.DueDateReminder.utils.TimeZoneUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ContentConfigConverter {

    private static final Logger LOGGER = Logger.getLogger(AppConstant.PLUGIN_KEY);

    public static ContentConfigBean convert2Bean(ContentConfigEntity contentConfigEntity) {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // cannot be shared between threads. Its pattern gives the date half of the string that is
        // converted below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String remindDate;

        // isNotEmpty rejects both null and the empty string. In both cases the date falls back to
        // today, formatted in the JVM's default time zone.
        if(StringUtils.isNotEmpty(contentConfigEntity.getRemindDate())) {
            remindDate = contentConfigEntity.getRemindDate();
        }else {
            remindDate = sdf.format(new Date());
        }
        String reminderTime = contentConfigEntity.getReminderTime();
        // The two values are joined with a space, so a date and a time of 09:30 become "<date>
        // 09:30". A null reminderTime becomes the text "null" through string concatenation.
        DateAndTimeBean dateAndTimeBean = TimeZoneUtils.parse2TargetTimeZone(
                remindDate + " " + reminderTime,TimeZoneUtils.getConfluenceServerTimeZoneId(),
                TimeZoneUtils.getUserTimeZoneId(contentConfigEntity.getCreator()));

        UserGroupBean userGroupBean = null;
        // Only null skips parsing and leaves the selected groups null. Any other value goes to
        // fastjson2 as JSON text.
        if (null != contentConfigEntity.getReceiveUserGroups()) {
            userGroupBean = JSON.parseObject(contentConfigEntity.getReceiveUserGroups(), UserGroupBean.class);
        }
        ContentConfigBean contentConfigBean = new ContentConfigBean();
        // The entity's int ID is widened to the bean's long ID.
        contentConfigBean.setId((long) contentConfigEntity.getID());
        contentConfigBean.setPageId(contentConfigEntity.getPageId());
        contentConfigBean.setDateTimeFormat(contentConfigEntity.getDateTimeFormat());
        contentConfigBean.setPageTargets(contentConfigEntity.getPageTargets());
        // The time, and the date set further down, both come from the converted result rather than
        // from the entity. This keeps the pair consistent when the zone shift moves the time
        // across midnight.
        contentConfigBean.setReminderTime(dateAndTimeBean.getTime());
        contentConfigBean.setReminderType(contentConfigEntity.getReminderType());
        contentConfigBean.setReminderUnit(contentConfigEntity.getReminderUnit());
        contentConfigBean.setReminderUnitValue(contentConfigEntity.getReminderUnitValue());
        contentConfigBean.setReminderDetailsValue(contentConfigEntity.getReminderDetailsValue());
        contentConfigBean.setEnableAfterExpiration(contentConfigEntity.getEnableAfterExpiration());
        contentConfigBean.setEnableLaterValue(contentConfigEntity.getEnableLaterValue());
        contentConfigBean.setLaterEveryNumber(contentConfigEntity.getLaterEveryNumber());
        contentConfigBean.setLaterEveryType(contentConfigEntity.getLaterEveryType());
        contentConfigBean.setLaterDeadline(contentConfigEntity.getLaterDeadline());
        contentConfigBean.setLaterReminderDays(contentConfigEntity.getLaterReminderDays());
        contentConfigBean.setRuleCheckouts(contentConfigEntity.getRuleCheckouts());
        contentConfigBean.setCronExpressions(contentConfigEntity.getCronExpressions());
        contentConfigBean.setTargetType(contentConfigEntity.getTargetType());
        contentConfigBean.setReceiveCrowd(contentConfigEntity.getReceiveCrowd());
        contentConfigBean.setReceiveUsers(contentConfigEntity.getReceiveUsers());
        contentConfigBean.setUserGroupsSelected(userGroupBean);
        // The split does not trim. "a,b" gives two entries, "a, b" keeps a leading space on " b",
        // and an empty string gives a one-element list holding "". Arrays.asList returns a
        // fixed-size list, so callers cannot add to or remove from it.
        contentConfigBean.setUserColumnsSelected(contentConfigEntity.getUserColumns() != null
                ? Arrays.asList(contentConfigEntity.getUserColumns().split(",")) : new ArrayList<>());
        contentConfigBean.setEnable(contentConfigEntity.getEnable());
        contentConfigBean.setRemindDate(dateAndTimeBean.getDate());
        contentConfigBean.setRemarks(contentConfigEntity.getRemarks());

        // This check runs after the copy above, so the bean never holds a null unit, and -1 marks
        // that no unit was stored.
        if (contentConfigBean.getReminderUnit() == null) {
            contentConfigBean.setReminderUnit(-1);
        }

        // Without a creator key, the four creator fields stay unset. The time zone conversion
        // above still receives the null creator.
        if (contentConfigEntity.getCreator() != null) {
            UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(contentConfigEntity.getCreator()));
            ConfluenceUserBean userBean = new ConfluenceUserBean(user);
            contentConfigBean.setCreatorFullName(userBean.getDisplayName());
            // The picture path comes from chained calls on the bean's profile picture, with no
            // null check.
            contentConfigBean.setCreatorImg(userBean.getProfilePicture().getPath());
            contentConfigBean.setCreatorTimeZoneId(userBean.getTimeZoneId());
            contentConfigBean.setCreatorTimeZoneDisplayName(userBean.getTimeZoneDisplayName());
        }

        return contentConfigBean;
    }
}
