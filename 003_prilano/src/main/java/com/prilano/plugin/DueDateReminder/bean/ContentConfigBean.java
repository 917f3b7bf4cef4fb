package com.prilano.plugin.DueDateReminder.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates getters, setters, equals and hashCode over all fields. As a result, equals
 * compares field values, while compareTo looks only at the modify date.
 */
@Data
@XmlAccessorType
public class ContentConfigBean implements Comparable<ContentConfigBean>{

    /**
     * content to do list body
     */
    private Long id;
    /**
     * page id
     */
    private Long pageId;
    /**
     * the target date time format
     */
    private String dateTimeFormat;
    /**
     * target body type
     */
    private String pageTargets;
    /**
     * target type
     */
    private String targetType;
    /**
     * if target is empty
     */
    private boolean isTargetEmpty;
    /**
     * if target is empty and null content str list
     */
    private String emptyTargets;
    /**
     * first remind time
     */
    private String reminderTime;
    /**
     * reminder schedule type :include min month day
     */
    private Integer reminderType;
    /**
     * valid value pick for X minute/hour/day/month before expiration
     */
    private Integer reminderUnit;
    /**
     * min month day number
     */
    private Integer reminderUnitValue;
    /**
     * calc remind date from reminder type and reminder unit :calculated value
     */
    private String reminderDetailsValue;
    /**
     * if enable after expiration (for eg it's expired after some days also notice user)
     */
    private Integer enableAfterExpiration;
    /**
     * the back remind switch of enable after expiration
     * 0 :nothing   other number like 1 => remind only another once after last remind
     */
    private int enableLaterValue;
    /**
     * if we set remind rule for a content-configuration after if expired later;
     * you can enable back remind switch and set back remind rule this bellow.so remind again and again
     * this are :every n min|hours|days|weeks|months
     */
    private int laterEveryNumber;
    /**
     * relation of back remind switch ：switch is enable then every number-unit value for remind day
     */
    private int laterEveryType;
    /**
     * give up late remind when now date time equals to here set deadline date time
     * calc remind deadline from pick date
     */
    private String laterDeadline;
    /**
     * the days will bee to remind of later remind :calculated value
     */
    private String laterReminderDays;
    /**
     * list of selected content todo list
     */
    private String ruleCheckouts;
    /**
     * remind rule list
     */
    private List<RemindRuleBean> remindRuleBeanList = new ArrayList<>();
    /**
     * every remind time in list from beanList field
     */
    private String cronExpressions;
    /**
     * receiver crowd types of config
     */
    private String receiveCrowd;
    /**
     * user ids and remark name (json data)
     */
    private String receiveUsers;
    /**
     * option data for pick groups
     * bean for unpack groups
     */
    private UserGroupBean userGroupsSelected;

    private List<String> userColumnsSelected;
    /**
     * enable or disable flag
     */
    private Integer enable;

    /**
     * user now permission
     */
    private int permission = 0;
//    content page creator extends field
    /**
     * creator full name
     */
    private String creatorFullName;
    /**
     * creator avatar img url
     */
    private String creatorImg;
    /**
     * creator time zone id value
     */
    private String creatorTimeZoneId;
    /**
     * creator time zone name value
     */
    private String creatorTimeZoneDisplayName;
    /**
     * this data modify date time
     */
    private Date modifyDate;
    /**
     * pack content config of reminder-date from configuration set and user plugin time zone
     */
    private String remindDate;
    /**
     * remark :write config info or some let user feel good
     */
    private String remarks;

    /**
     * Collection and numeric fields start at their initializers. The rule list starts empty rather
     * than null, and permission starts at 0.
     */
    public ContentConfigBean(){
    }
    public ContentConfigBean(Object o) {
        super();
    }

    /**
     * Fills only the fields the checkRequires rule reads, plus the expiration switches. The id,
     * modify date, rule list and receiver data stay unset for the caller to add.
     */
    public ContentConfigBean(Long pageId, String dateTimeFormat, String pageTargets, String targetType, String reminderTime,String ruleCheckouts,String receiveCrowd,Integer enableAfterExpiration, int enableLaterValue) {
        this.pageId = pageId;
        this.dateTimeFormat = dateTimeFormat;
        this.pageTargets = pageTargets;
        this.targetType = targetType;
        this.reminderTime = reminderTime;
        this.ruleCheckouts = ruleCheckouts;
        this.receiveCrowd = receiveCrowd;
        this.enableAfterExpiration = enableAfterExpiration;
        this.enableLaterValue = enableLaterValue;
    }

    /**
     * A config counts as complete only when it has a page, a target type, a first remind time and
     * a selected content list. Everything else may still be unset.
     */
    public boolean checkRequires(){
        // An empty string fails these checks the same as null, because StringUtils.isNotEmpty
        // rejects both. A string of only spaces still passes.
        return Objects.nonNull(pageId)
                && StringUtils.isNotEmpty(targetType)
                && StringUtils.isNotEmpty(reminderTime)
                && StringUtils.isNotEmpty(ruleCheckouts);
    }

    /**
     * sort config list by modify date
     * @param o bean
     * @return compared value
     */
    @Override
    public int compareTo(ContentConfigBean o) {
        // Compares the other bean's date against this one, so a sorted list puts the most recently
        // modified configs first. Both beans must have a non-null modifyDate, or this throws a
        // NullPointerException.
        return o.getModifyDate().compareTo(this.getModifyDate());
    }
}
