/*
 * Holds tasks sorted into four buckets (expired, no due date, due within a day window, other) with
 * a count per bucket, a total, the window length and the category switches; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * @Description  存放分类好的task
 */
@Data
@XmlAccessorType
public class TaskClassifyBean {
    private List<TaskBean> expiredTaskList = new ArrayList<>();  //过期TaskBean
    private List<TaskBean> notDueDateTaskList = new ArrayList<>();  //截至日期为空 TaskBean
    private List<TaskBean> dueWithinTaskList = new ArrayList<>();  //截至日期多少天内的TaskBean
    private List<TaskBean> otherTasks = new ArrayList<>();  //其他 TaskBean
    private TaskReminderBean taskActivates; //提醒事项的开关
    /**
     * The counts are plain fields, not derived from the list sizes, so whoever fills the lists
     * must set them as well.
     */
    private int totalCount;
    private int expiredCount;
    private int dueWithinTaskCount;
    private int otherCount;
    private int notDueDateTaskCount;
    private int dueWithinDays;

}
