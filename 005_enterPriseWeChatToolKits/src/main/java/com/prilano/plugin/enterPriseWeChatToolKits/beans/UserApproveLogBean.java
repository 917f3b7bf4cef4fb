/*
 * Plain holder for one approval log entry: the applicant and the approver, each by user key and by
 * WeChat id, plus a message, a creation date and an option type. It has hand-written accessors and
 * two constructors: one empty, which leaves every field null, and one that sets all eight fields
 * in declaration order.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With no value given, the annotation takes its default access type, public members, so the getter
 * and setter pairs are what gets bound.
 */
@XmlAccessorType
public class UserApproveLogBean {

    /**
     * Boxed Long, so it stays null until set; the class never assigns it itself.
     */
    private Long id ;
    /**
     * user key who application approved
     */
    private String approveUserKey;
    /**
     * user key who application user
     */
    private String userKey;
    /**
     * message info
     */
    private String messageInfo;
    /**
     * create date
     */
    private Date createDate;

    /**
     * Boxed Integer whose values have no meaning inside this class; it is stored and returned as
     * given.
     */
    private Integer optionType;
    /**
     * WeChat user id who approved this item
     */
    private String approveWechatId;
    /**
     * WeChat user id who user apply by
     */
    private String wechatUserId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getApproveUserKey() {
        return approveUserKey;
    }

    public void setApproveUserKey(String approveUserKey) {
        this.approveUserKey = approveUserKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Returns the stored Date object itself, so changing it from outside also changes this entry.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Integer getOptionType() {
        return optionType;
    }

    public void setOptionType(Integer optionType) {
        this.optionType = optionType;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(String messageInfo) {
        this.messageInfo = messageInfo;
    }

    public String getApproveWechatId() {
        return approveWechatId;
    }

    public void setApproveWechatId(String approveWechatId) {
        this.approveWechatId = approveWechatId;
    }

    public String getWechatUserId() {
        return wechatUserId;
    }

    public void setWechatUserId(String wechatUserId) {
        this.wechatUserId = wechatUserId;
    }

    public UserApproveLogBean() {
    }

    /**
     * Arguments follow field declaration order; the user keys and WeChat ids are all Strings, so
     * swapped arguments still build without error.
     */
    public UserApproveLogBean(Long id, String approveUserKey, String userKey, String messageInfo, Date createDate, Integer optionType, String approveWechatId, String wechatUserId) {
        this.id = id;
        this.approveUserKey = approveUserKey;
        this.userKey = userKey;
        this.messageInfo = messageInfo;
        this.createDate = createDate;
        this.optionType = optionType;
        this.approveWechatId = approveWechatId;
        this.wechatUserId = wechatUserId;
    }
}
