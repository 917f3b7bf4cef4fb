/*
 * Request holder with Lombok accessors for portal and request type ids, a priority, a user name,
 * and per-field type and value maps.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType
@Getter
@Setter
public class CreateRequestBean {
    private Integer portalId;
    private Integer requestTypeId;
    private String priority;
    private String userName;
    private Map<String, String> fieldType;
    private Map<String, Object> fieldValues;
}
