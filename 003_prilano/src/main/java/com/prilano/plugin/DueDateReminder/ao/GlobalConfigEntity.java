/*
 * Active Objects row for GLOBAL_CONFIG holding a key/value pair: configType names the setting and
 * configValue keeps its content as unlimited-length text, so one table stores several unrelated
 * plugin-wide settings.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("GLOBAL_CONFIG")
public interface GlobalConfigEntity extends Entity, BaseConfig {

    public static enum COLUMN {
        ID, CONFIG_TYPE, CONFIG_VALUE
    }

    //timeZone  timeFormat SMTP_CONFIG EnterRiseWeChat
    public void setConfigType(String type);

    public String getConfigType();

    public void setConfigValue(String value);

    @StringLength(StringLength.UNLIMITED)
    public String getConfigValue();

}
