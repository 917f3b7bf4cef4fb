/*
 * REST form of a project, bound through its public fields under JAXB's default PUBLIC_MEMBER
 * access; only key and icon have getters, while every field has a setter.
 */
package com.prilano.plugin.teamBase.rest.vo;

import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 项目信息
 */
@XmlAccessorType
public class ProjectBean {

    public Long id;

    public String key;

    public String name;

    public String url;

    public String desc;

    /**
     * 项目头像地址
     */
    public String icon;

    public String getKey() {
        return key;
    }

    public String getIcon() {
        return icon;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
