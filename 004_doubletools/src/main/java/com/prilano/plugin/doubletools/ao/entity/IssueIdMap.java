/*
 * Table ISSUE_MAP pairs a string info ID with a numeric issue ID, and both columns are indexed for
 * lookup from either side.
 */
package com.prilano.plugin.doubletools.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("ISSUE_MAP")
public interface IssueIdMap extends Entity {
    @Indexed
    void setInfoId(String id);
    String getInfoId();

    @Indexed
    void setIssueId(Long id);
    Long getIssueId();
}
