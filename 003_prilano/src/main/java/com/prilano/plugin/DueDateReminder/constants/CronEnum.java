/*
 * Holds one cron constant, read through getCron.
 */
package com.prilano.plugin.DueDateReminder.constants;

import lombok.Getter;

public enum CronEnum {


    /**
     * The seven fields are seconds, minutes, hours, day of month, months 1-12, any weekday and any
     * year, so this fires every day at 00:00:00.
     */
    EVERY_DAY_CRON("0 0 0 * 1-12 ? *");

    @Getter
    private String cron;

    CronEnum(String cron) {
        this.cron = cron;
    }
}
