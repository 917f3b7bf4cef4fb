/*
 * Tracks per-issue retry state: creating or resetting a record, adding to its attempt count, and
 * listing records still to retry or to stop.
 */
package com.prilano.plugin.doubletools.ao.service;

import com.prilano.plugin.doubletools.ao.entity.IssueStatusRecord;

import java.util.List;

public interface IssueStatusRecordService {
    void create(long issueId, long time, boolean reset);

    void update(String success, int id, int count);

    List<IssueStatusRecord> getNeedRepeat();

    List<IssueStatusRecord> getNeedStop();

    IssueStatusRecord getByIssueId(long id);
}
