/*
 * Holds an issue's type, number and status alongside a BMC number and status, a system unique
 * number and an id, all as strings.
 */
package com.prilano.plugin.doubletools.rest.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * With field access, JAXB binds the capitalised fields directly rather than through the
 * Lombok-generated getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UpdateBean {

    private String IssueType;
    private String IssueNo;
    private String BmcNo;
    private String BmcStatus;
    private String IssueStatus;
    private String SystemUniqueNo;
    private String Id;

}
