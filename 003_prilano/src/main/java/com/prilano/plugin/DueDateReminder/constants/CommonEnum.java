/*
 * Pairs each constant with one string, either a date pattern or a reminder type copied from
 * AppConstant, and every constant returns its string through getDateFormatEnString.
 */
package com.prilano.plugin.DueDateReminder.constants;

import lombok.Getter;

public enum CommonEnum {

    /**
     * The English pattern is day, month and year as two, two and four digits, separated by spaces.
     */
    DEFAULT_DATE_FORMAT_EN("dd MM yyyy"),
    DEFAULT_DATE_FORMAT_ZH("yyyy年MM月dd日"),
    REMINDER_TYPE_COLUMN(AppConstant.REMINDER_COLUMN),
    REMINDER_TYPE_PAGE(AppConstant.REMINDER_PAGE),
    REMINDER_TYPE_TASK(AppConstant.REMINDER_TASK);

    @Getter
    private String dateFormatEnString;

    CommonEnum(String dateFormatEnString) {
        this.dateFormatEnString = dateFormatEnString;
    }
}
