/*
 * A Slack setting row holding its id, token and switch state, with Lombok-generated accessors.
 */
package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType
@Data
@NoArgsConstructor
public class SlackConfigBean {
    private Long id;
    private String token;
    private Integer switchState;
}
