/*
 * Mutable data object for one reminder task tied to a page, holding its due date, assignee,
 * recipient list, text and related URLs. Lombok generates the getters, setters, equals, hashCode
 * and toString over all fields.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 提醒知识库任务对象
 */
@XmlAccessorType
@EqualsAndHashCode
@Setter
@Getter
@ToString
public class TaskBean {

    private Long id;

    private String dueDate;

    private String assignee;

    /**
     * Each instance starts with its own empty, modifiable list, so callers can add users without
     * first setting one.
     */
    private List<String> userLists = new ArrayList<String>();

    private String text;

    private String pageTitle;

    private Long pageId;

    private String blackUrl;

    private String iframeUrl;

    private String blockRemindUrl;


    /**
     * The due date, page title and text start as empty strings rather than null. The id, pageId,
     * assignee and the three URL fields stay null until they are set.
     */
    public TaskBean() {
        this.dueDate = "";
        this.pageTitle = "";
        this.text = "";
    }
}
