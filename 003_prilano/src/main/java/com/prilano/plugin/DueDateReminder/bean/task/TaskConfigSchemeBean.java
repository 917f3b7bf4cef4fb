/*
 * Describes a named reminder scheme that wraps a TaskConfigBean together with its space keys, the
 * SpaceBean objects resolved for those keys, the last reminder time and a creator. The full
 * constructor looks up DsdSpaceManager through DsdApp.getBean and fills spaceBeans from the keys,
 * so it depends on that lookup being available when it runs.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.bean.ConfluenceUserBean;
import com.prilano.plugin.DueDateReminder.bean.SpaceBean;
import com.prilano.plugin.DueDateReminder.manager.DsdSpaceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType
public class TaskConfigSchemeBean {
    private Integer id;
    private String name;
    private String description;
    private TaskConfigBean taskConfig;
    private int defaultScheme;
    private Date lastReminderTime;
    private List<String> spaces;
    private List<SpaceBean> spaceBeans;
    private ConfluenceUserBean creator;

    public TaskConfigSchemeBean() {
    }

    public TaskConfigSchemeBean(Integer id, String name, String description, TaskConfigBean taskConfig,
                                int defaultScheme, List<String> spaces, Date lastReminderTime, String creator) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.taskConfig = taskConfig;
        this.defaultScheme = defaultScheme;
        this.spaces = spaces;
        // spaceBeans always starts as a new empty list here, even when no keys are given.
        this.spaceBeans = new ArrayList<>();

        // spaces must be non-null because size() is called on it; an empty list skips the manager
        // lookup and leaves spaceBeans empty.
        if (this.spaces.size() > 0) {
            DsdSpaceManager dsdSpaceManager = (DsdSpaceManager) DsdApp.getBean(DsdSpaceManager.class);
            this.spaceBeans.addAll(dsdSpaceManager.getSpaceByKeys(this.spaces));
        }
        this.lastReminderTime = lastReminderTime;

    }

}
