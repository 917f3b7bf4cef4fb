/*
 * Data holder that pairs a reminder config id with its repeat value, its cron string and its
 * receivers, held as a JSON object and a string array.
 */
package com.prilano.plugin.DueDateReminder.bean;

import com.atlassian.json.jsonorg.JSONObject;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * @Description：被提醒人与提醒规则关联基础信息
 */

@Data
@XmlAccessorType
public class PageReminderRowInfo {

    private Long configId;
    private int repeat;
    private String cron;
    private JSONObject receiveCrowdObject;
    private String[] receiveUserArray;
}
