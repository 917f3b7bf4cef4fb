package com.prilano.plugin.DueDateReminder.bean.black;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * @ Title BlackReminderBean
 * @ Description 提醒方式配置 bean
 */
@Data
@XmlAccessorType
public class BlackReminderBean {

    /**
     * Field names here, such as userkey and beforeDate, are used as they stand; type holds the
     * user's reminder method.
     */
    private String userkey;
    // 设置用户提醒方式
    private int type;
    // 到期提醒配置DB_ID
    private Integer contentConfigId;
    private String dateColumn;           //日期筛选列
    // 监控空间
    private String spaces;
    private String beforeDate;
}
