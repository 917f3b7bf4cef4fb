/*
 * Bean for offline-license details, holding the user limit and dates as strings alongside offline
 * and validity flags and a result message.
 */
package com.prilano.plugin.DueDateReminder.license;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlAccessorType
@Getter
@Setter
@NoArgsConstructor
public class OfflineLicenseData {
    private boolean offline;
    private boolean valid;
    private String companyName;
    private String userLimit;
    private String expiry;
    private String serviceEndTime;
    private String result;
}
