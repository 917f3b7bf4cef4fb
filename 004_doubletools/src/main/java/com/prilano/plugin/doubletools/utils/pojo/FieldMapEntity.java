/*
 * Describes how a named argument maps to a Jira field, with a type, two flags and a config string.
 */
package com.prilano.plugin.doubletools.utils.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FieldMapEntity {
    private String argName;
    private String jiraFieldName;
    private String type;
    private Boolean jiraField = false;
    private Boolean convert = false;
    private String config;

}
