/*
 * Table ISSUE_STATUS_RECORD keeps, per issue ID, a one-character success flag and an attempt
 * count. The status service uses these two values to pick rows to retry or to stop.
 */
package com.prilano.plugin.doubletools.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("ISSUE_STATUS_RECORD")
public interface IssueStatusRecord extends Entity {
    @Indexed
    void setIssueId(long id);
    long getIssueId();

    @Indexed
    @StringLength(1)
    void setSuccess(String success);
    String getSuccess();

    @Indexed
    void setCount(int count);
    int getCount();
}
