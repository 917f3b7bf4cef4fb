package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Generated;

/**
 * @ Title TableDataBaseTh
 */

@XmlAccessorType
public class TableDataBaseTh {
    private String title;
    private Object dataIndex;
    private Integer key;
    private String align;
    private Integer render;
    private String fixed;
    private Integer configColumn;
    private Integer width;
    private boolean ellipsis =true;

    public TableDataBaseTh(String title, Object dataIndex, Integer key, String align, Integer render, String fixed, Integer configColumn, Integer width, boolean ellipsis) {
        this.title = title;
        this.dataIndex = dataIndex;
        this.key = key;
        this.align = align;
        this.render = render;
        this.fixed = fixed;
        this.configColumn = configColumn;
        this.width = width;
        this.ellipsis = ellipsis;
    }

    public TableDataBaseTh(){}

    @Generated
    public String getTitle() {
        return this.title;
    }

    @Generated
    public Object getDataIndex() {
        return this.dataIndex;
    }

    @Generated
    public Integer getKey() {
        return this.key;
    }

    @Generated
    public String getAlign() {
        return this.align;
    }

    @Generated
    public Integer getRender() {
        return this.render;
    }

    @Generated
    public String getFixed() {
        return this.fixed;
    }

    @Generated
    public Integer getConfigColumn() {
        return this.configColumn;
    }

    @Generated
    public Integer getWidth() {
        return this.width;
    }

    @Generated
    public boolean isEllipsis() {
        return this.ellipsis;
    }

    @Generated
    public void setTitle(String title) {
        this.title = title;
    }

    @Generated
    public void setDataIndex(Object dataIndex) {
        this.dataIndex = dataIndex;
    }

    @Generated
    public void setKey(Integer key) {
        this.key = key;
    }

    @Generated
    public void setAlign(String align) {
        this.align = align;
    }

    @Generated
    public void setRender(Integer render) {
        this.render = render;
    }

    @Generated
    public void setFixed(String fixed) {
        this.fixed = fixed;
    }

    @Generated
    public void setConfigColumn(Integer configColumn) {
        this.configColumn = configColumn;
    }

    @Generated
    public void setWidth(Integer width) {
        this.width = width;
    }

    @Generated
    public void setEllipsis(boolean ellipsis) {
        this.ellipsis = ellipsis;
    }
}
