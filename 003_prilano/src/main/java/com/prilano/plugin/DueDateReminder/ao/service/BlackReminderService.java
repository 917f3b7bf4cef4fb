/*
 * Operations on black-reminder rows: listing them by page or table type, adding, updating spaces,
 * deleting, checking whether an entry exists, and filtering a list of Confluence tasks by a user's
 * entries, which may throw ParseException.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.atlassian.confluence.plugins.tasklist.Task;
import com.prilano.plugin.DueDateReminder.ao.BlackReminderEntity;
import com.prilano.plugin.DueDateReminder.bean.black.BlackReminderBean;

import java.text.ParseException;
import java.util.List;

public interface BlackReminderService {

    BlackReminderEntity[] getBlackRemindersByType(int type);

    void addBlackReminder(BlackReminderBean blackReminderBean);

    void deleteBlackReminder(Integer id);

    boolean isBlackReminderExist(BlackReminderBean bean);

    boolean blackReminderExistInPageOrColumnValid(String userKey, Integer contentConfigId);

    List<Task> filterTaskByUserBlackReminder(String userKey, List<Task> tasks) throws ParseException;

    void updateBlackReminder(Long id, String spaces);
}
