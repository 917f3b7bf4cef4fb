/*
 * Carries the parameters of one event (page, space, user, service desk ids, application link,
 * search term, source and time) with Lombok accessors and a hand-written toString that prints
 * every field.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType
@Getter
@Setter
public class HelpFulBean {

    /**
     * A page title
     */
    private String pageTitle;

    /**
     * A page id
     */
    private Long pageId ;
    /**
     * A space key
     */
    private String spaceKey;
    /**
     * A user name
     */
    private String username ;

    /**
     * Kept as one String, not a collection, so any list inside it stays in whatever text form the
     * setter received.
     */
    private String service_desk_ids;

    private String appLinkId;

    /**
     * A search term
     */
    private String searchTerm;
    /**
     * A search source component
     */
    private String source;

    /**
     * Event time
     */
    private Long searchTime;

    /**
     * Builds brace-wrapped key=value text by plain concatenation, quoting string fields without
     * escaping them; unset fields print as null, so an empty bean gives pageTitle='null',
     * pageId=null and so on.
     */
    @Override
    public String toString() {
        return "{" +
                "pageTitle='" + pageTitle + '\'' +
                ", pageId=" + pageId +
                ", spaceKey='" + spaceKey + '\'' +
                ", username='" + username + '\'' +
                ", service_desk_ids='" + service_desk_ids + '\'' +
                ", appLinkId='" + appLinkId + '\'' +
                ", searchTerm='" + searchTerm + '\'' +
                ", source='" + source + '\'' +
                ", searchTime=" + searchTime +
                '}';
    }
}
