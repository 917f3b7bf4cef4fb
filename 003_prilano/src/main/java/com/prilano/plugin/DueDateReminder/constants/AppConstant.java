/*
 * Holds the reminder type strings, their numeric indexes (page 1, column 2, task 3), and the
 * plugin key, which ContentConfigConverter uses as its logger name.
 */
package com.prilano.plugin.DueDateReminder.constants;

public class AppConstant {
    public static final String REMINDER_COLUMN = "column";
    public static final String REMINDER_PAGE = "page";
    public static final String REMINDER_TASK = "task";
    public static final int PAGE_INDEX = 1;
    public static final int COLUMN_INDEX = 2;
    public static final int TASK_INDEX = 3;
    public static final String PLUGIN_KEY = "com.prilano.plugin.DueDateReminder";
}
