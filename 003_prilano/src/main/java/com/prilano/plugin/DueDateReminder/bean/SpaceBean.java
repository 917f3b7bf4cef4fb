/*
 * A space's id, key, name, icon URL and home URL, with Lombok accessors and a no-argument
 * constructor.
 */
package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType
@Data
@NoArgsConstructor
public class SpaceBean {
    private Long id;
    private String key;
    private String name;
    private String iconUrl;
    private String homeUrl;
}
