/*
 * Three boolean switches for email, WeChat and Slack, with Lombok accessors and both constructors.
 * The no-argument form leaves every switch false.
 */
package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReminderConfigBean {
    private boolean isEmailEnabled;
    private boolean isWeChatEnabled;
    private boolean isSlackEnabled;
}
