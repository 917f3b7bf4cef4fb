/*
 * Active Objects row for SLACK_CONF holding a Slack token and an Integer switch state, alongside
 * the audit and soft-delete columns from BaseConfig.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("SLACK_CONF")
public interface SlackConfigEntity extends Entity, BaseConfig {

    public static enum COLUMN {
        ID, TOKEN, SWITCH_STATE
    }

    public void setToken(String token);

    public String getToken();

    public void setSwitchState(Integer switchState);

    public Integer getSwitchState();
}
