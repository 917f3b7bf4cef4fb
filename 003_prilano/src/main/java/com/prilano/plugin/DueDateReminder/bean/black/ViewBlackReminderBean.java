/*
 * Plain data holder for one reminder row shown in a view table, carrying the config id and type,
 * the page with its title and space, and either a single remind date or a date column with a day
 * limit. Lombok's @Data generates the accessors.
 */
package com.prilano.plugin.DueDateReminder.bean.black;

import com.prilano.plugin.DueDateReminder.bean.PageBean;
import com.prilano.plugin.DueDateReminder.bean.SpaceBean;

import javax.xml.bind.annotation.XmlAccessorType;

@lombok.Data
@XmlAccessorType
public class ViewBlackReminderBean {


    //提醒配置id
    private Integer id;

    //提醒类型
    private Integer type;

    //文档标题
    private String pageTitle;

    //单列时间 提醒日期
    private String remindDate;

    //查看表格列出的备注
    private String remindRemarks;

    //文档所在的空间
    private SpaceBean spaceBeans;

    //文档信息
    private PageBean pageBean;

    //区间时间提醒 对应表格列
    private String dateColumn;

    //提醒区间小于该天数
    private String beforeDate;

    public ViewBlackReminderBean() {
    }


}
