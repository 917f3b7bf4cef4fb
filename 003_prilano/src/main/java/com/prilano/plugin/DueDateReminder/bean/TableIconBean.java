package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Generated;

/**
 * @ Title TableIconBean
 * @ Description 页面表格有误图标 Tooltip
 */
@XmlAccessorType
public class TableIconBean {

    private Integer index;
    private String text;
    private ContentConfigBean contentConfig;
    private Integer tdErrorCount;
    private String type="warning";

    public TableIconBean(Integer index,ContentConfigBean contentConfigBean){
        this.index=index;
        this.contentConfig=contentConfigBean;
    }
    public TableIconBean(Integer index,Integer tdErrorCount,String text){
        this.index=index;
        this.tdErrorCount=tdErrorCount;
        this.text=text;
    }
    public TableIconBean(Integer index,Integer tdErrorCount,String text,String type){
        this.index=index;
        this.tdErrorCount=tdErrorCount;
        this.text=text;
        this.type=type;
    }

    @Generated
    public Integer getIndex() {
        return this.index;
    }

    @Generated
    public String getText() {
        return this.text;
    }

    @Generated
    public ContentConfigBean getContentConfig() {
        return this.contentConfig;
    }

    @Generated
    public Integer getTdErrorCount() {
        return this.tdErrorCount;
    }

    @Generated
    public String getType() {
        return this.type;
    }

    @Generated
    public void setIndex(Integer index) {
        this.index = index;
    }

    @Generated
    public void setText(String text) {
        this.text = text;
    }

    @Generated
    public void setContentConfig(ContentConfigBean contentConfig) {
        this.contentConfig = contentConfig;
    }

    @Generated
    public void setTdErrorCount(Integer tdErrorCount) {
        this.tdErrorCount = tdErrorCount;
    }

    @Generated
    public void setType(String type) {
        this.type = type;
    }
}
