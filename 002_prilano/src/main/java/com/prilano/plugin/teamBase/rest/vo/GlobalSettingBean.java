/*
 * REST form of a global setting. @XmlAccessorType with no value uses JAXB's default PUBLIC_MEMBER
 * access, so the public fields are bound, including id, creater, modifier and modifyTime, which
 * have setters but no getters.
 */
package com.prilano.plugin.teamBase.rest.vo;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 全局设置
 */
@XmlAccessorType
public class GlobalSettingBean {

    /**
     * Integer rather than int, so a setting without an id stays null.
     */
    public Integer id;

    public String key;

    public String value;

    public String parentKey;

    /**
     * 0 启用
     */
    public Integer disabled;

    public String creater;

    public String modifier;

    public Date modifyTime;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getParentKey() {
        return parentKey;
    }

    public Integer getDisabled() {
        return disabled;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public void setDisabled(Integer disabled) {
        this.disabled = disabled;
    }

    public void setCreater(String creater) {
        this.creater = creater;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
