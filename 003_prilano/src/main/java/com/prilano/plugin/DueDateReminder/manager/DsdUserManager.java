/*
 * Serves the recipient pickers and the reminder jobs. One method searches users and groups by a
 * lowercase substring and merges in an already-selected set. The other expands a stored selection
 * of user keys and group names into user names. Both keep insertion order and drop duplicates with
 * LinkedHashSets, and both skip keys or groups that no longer resolve.
 */
package com.prilano.plugin.DueDateReminder.manager;

import com.alibaba.fastjson2.JSON;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.prilano.plugin.DueDateReminder.bean.ConfluenceUserBean;
import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;
import com.prilano.plugin.DueDateReminder.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Users and groups for the recipient pickers and the task recipients.
 */
@AllArgsConstructor
public class DsdUserManager {

    /** Users listed per search. */
    private static final int MAX_RESULTS = 20;

    private final UserAccessor userAccessor;
    private final GroupManager groupManager;

    /**
     * Users ("user": user beans) and groups ("group": group names) whose names contain {@code q},
     * plus the selected ones in {@code value} (a {"user": [keys], "group": [names]} JSON).
     */
    public Map<String, List<Object>> getUserGroupMap(String q, String value) throws EntityException {
        // A null query becomes empty, and contains() then matches every non-null name, so the
        // picker lists the first 20 users and all groups.
        String query = q == null ? "" : q.trim().toLowerCase();
        Map<String, List<Object>> map = new HashMap<>();
        List<Object> users = new ArrayList<>();
        List<Object> groups = new ArrayList<>();
        Set<String> userKeys = new LinkedHashSet<>();
        Set<String> groupNames = new LinkedHashSet<>();

        // Selected entries go in first, so they lead the result and stay listed even when they
        // don't match q. They also don't count toward MAX_RESULTS.
        UserGroupBean selected = StringUtils.isBlank(value) ? null : JSON.parseObject(value, UserGroupBean.class);
        if (selected != null && selected.getUser() != null) {
            userKeys.addAll(selected.getUser());
        }
        if (selected != null && selected.getGroup() != null) {
            groupNames.addAll(selected.getGroup());
        }
        int found = 0;
        for (String userName : userAccessor.getUserNamesWithConfluenceAccess()) {
            ConfluenceUser user = userAccessor.getUserByName(userName);
            // Once 20 matches are found the loop keeps iterating but skips every name. Disabled
            // users are not added by the search, though a selected key is still resolved below.
            if (user == null || found >= MAX_RESULTS || UserUtil.isDisabled(userName)) {
                continue;
            }
            if (contains(user.getName(), query) || contains(user.getFullName(), query) || contains(user.getEmail(), query)) {
                // add returns false for a key that is already selected, so a preselected match
                // does not use up one of the 20 slots.
                if (userKeys.add(user.getKey().getStringValue())) {
                    found++;
                }
            }
        }
        // Every key is resolved again, so selected keys of deleted users drop out of the list.
        for (String userKey : userKeys) {
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
            if (user != null) {
                users.add(new ConfluenceUserBean(user));
            }
        }
        for (Group group : userAccessor.getGroupsAsList()) {
            if (contains(group.getName(), query)) {
                groupNames.add(group.getName());
            }
        }
        // The getGroup check drops selected group names that no longer exist. Its EntityException
        // is not caught here and reaches the caller.
        for (String groupName : groupNames) {
            if (groupManager.getGroup(groupName) != null) {
                groups.add(groupName);
            }
        }
        map.put("user", users);
        map.put("group", groups);
        return map;
    }

    /**
     * The user names of the selected users (by key) and of the members of the selected groups.
     */
    public List<String> getUsernameByUserKeyAndGroup(UserGroupBean userGroupBean) {
        Set<String> userNames = new LinkedHashSet<>();
        if (userGroupBean == null) {
            return new ArrayList<>();
        }
        if (userGroupBean.getUser() != null) {
            for (String userKey : userGroupBean.getUser()) {
                ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
                if (user != null) {
                    userNames.add(user.getName());
                }
            }
        }
        if (userGroupBean.getGroup() != null) {
            for (String groupName : userGroupBean.getGroup()) {
                // Each group is looked up separately, so a failure for one group skips only that
                // group.
                try {
                    Group group = groupManager.getGroup(groupName);
                    if (group != null) {
                        userNames.addAll(userAccessor.getMemberNamesAsList(group));
                    }
                } catch (EntityException e) {
                    // an unknown group adds no user
                }
            }
        }
        // A user who is selected directly and is also a group member appears once, at the position
        // of the first add.
        return new ArrayList<>(userNames);
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase().contains(query);
    }
}
