package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A global setting row: its type (G1 date format, G2 email template, G3 chat template ...) and
 * value.
 */
@XmlAccessorType
@Data
@NoArgsConstructor
public class GlobalConfigBean {
    private Long id;
    private String configType;
    private String configValue;
    private String previewDate;

    public GlobalConfigBean(String configType, String configValue) {
        this.configType = configType;
        this.configValue = configValue;
    }
}
