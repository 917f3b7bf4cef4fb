/*
 * Holds one previewed reminder entry: a date-time string, a day-of-week string and an integer
 * status. These are set through the constructor or the setters.
 */
package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType
@Getter
@Setter
public class PreviewRemindBean {
    private String dateTime;
    private String weekOfDay;
    private int status;

    public PreviewRemindBean(String dateTime, String weekOfDay, int status) {
        this.dateTime = dateTime;
        this.weekOfDay = weekOfDay;
        this.status = status;
    }
    public PreviewRemindBean() {
    }
}
