/*
 * A page's id, title, home URL and space logo, with Lombok accessors and an empty constructor.
 */
package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType
@Data
@NoArgsConstructor
public class PageBean {
    private long id;
    private String title;
    private String homeUrl;
    private String spaceLogo;
}
