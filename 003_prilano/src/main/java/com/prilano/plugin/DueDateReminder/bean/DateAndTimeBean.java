package com.prilano.plugin.DueDateReminder.bean;

import lombok.Getter;

/**
 * A "yyyy-MM-dd HH:mm" value split into its date ("yyyy-MM-dd") and time ("HH:mm").
 */
@Getter
public class DateAndTimeBean {
    private final String date;
    private final String time;

    public DateAndTimeBean(String dateAndTime) {
        String[] parts = dateAndTime.trim().split(" ");
        this.date = parts[0];
        this.time = parts.length > 1 ? parts[1] : "";
    }
}
