/*
 * Plain holder for a stored key, its salt and its creation date, filled from a DarkCurtain record
 * by the second constructor; Lombok generates the accessors, equals, hashCode and toString.
 */
package com.prilano.plugin.bean;

import com.prilano.plugin.ao.DarkCurtain;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored key with its salt and creation date.
 */
@Data
@NoArgsConstructor
public class DarkCurtainBean {

    private String key;

    private String salt;

    private Date createDate;

    public DarkCurtainBean(DarkCurtain darkCurtain) {
        this.key = darkCurtain.getKey();
        this.salt = darkCurtain.getSalt();
        this.createDate = darkCurtain.getCreateDate();
    }
}
