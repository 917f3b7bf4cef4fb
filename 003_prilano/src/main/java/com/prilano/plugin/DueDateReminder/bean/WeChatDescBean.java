package com.prilano.plugin.DueDateReminder.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Generated;

@XmlAccessorType
public class WeChatDescBean {

    private Long id;
    private String body;
    private Date createDate=new Date();

    public WeChatDescBean(String body) {
        this.body = body;
    }

    @Generated
    public Long getId() {
        return this.id;
    }

    @Generated
    public String getBody() {
        return this.body;
    }

    @Generated
    public Date getCreateDate() {
        return this.createDate;
    }

    @Generated
    public void setId(Long id) {
        this.id = id;
    }

    @Generated
    public void setBody(String body) {
        this.body = body;
    }

    @Generated
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
