/*
 * Wraps one event as its key plus a HelpFulBean of parameters, with Lombok accessors.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType
@Getter
@Setter
public class HelpFulBodyBean {

    /**
     * Event key
     */
    private String eventKey ;
    /**
     * Event params
     */
    private HelpFulBean eventParams ;


    /**
     * Embeds the nested bean's own toString output, or null when eventParams is unset.
     */
    @Override
    public String toString() {
        return "{" +
                "eventKey='" + eventKey + '\'' +
                ", eventParams=" + eventParams +
                '}';
    }
}
