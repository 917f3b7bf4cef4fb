package com.prilano.plugin.DueDateReminder.bean;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A date column of a page table, and whether a reminder is already configured on it.
 */
@XmlAccessorType
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ColumnTarget {
    private String columnName;
    private boolean alreadyConfigured;
}
