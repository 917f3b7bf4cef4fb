/*
 * Active Objects row for WE_CHAT_DESC_ENTITY holding a single body string, declared unlimited
 * length on its setter so long content fits, beside the BaseConfig audit columns.
 */
package com.prilano.plugin.DueDateReminder.ao;

import com.prilano.plugin.DueDateReminder.ao.base.BaseConfig;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("WE_CHAT_DESC_ENTITY")
public interface WeChatDescEntity extends Entity, BaseConfig {

    public static enum COLUMN {
        ID, BODY
    }

    public String getBody();

    @StringLength(StringLength.UNLIMITED)
    public void setBody(String body);
}
