/*
 * Keeps one retry record per issue in ISSUE_STATUS_RECORD. create() opens a record at count 0 with
 * success "0", or resets an existing one when asked. update() stores the latest success flag and
 * adds to the count. The two list queries split records whose success is not 1 at the REPEATE
 * limit into those to retry and those to stop.
 */
package com.prilano.plugin.doubletools.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.prilano.plugin.doubletools.ao.entity.IssueStatusRecord;
import com.prilano.plugin.doubletools.ao.service.IssueStatusRecordService;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class IssueStatusRecordServiceImpl implements IssueStatusRecordService {

    private final ActiveObjects ao;
    /**
     * Attempt limit: unsuccessful records with a count below 3 are retried, and those at 3 or
     * above are stopped.
     */
    private static final Integer REPEATE = 3;

    @Override
    public void create(long issueId, long time, boolean reset) {
        IssueStatusRecord[] issueStatusRecords = ao.find(IssueStatusRecord.class, Query.select().where(
                "ISSUE_ID = ?", issueId));
        // An existing record is left as is unless reset is true, and then only the first match is
        // reset.
        if (issueStatusRecords != null && issueStatusRecords.length > 0) {
            if (reset) {
                IssueStatusRecord record = issueStatusRecords[0];
                record.setCount(0);
                record.setSuccess("0");

                record.save();
            }
        } else {
            DBParam issueIdParam = new DBParam("ISSUE_ID", issueId);
            IssueStatusRecord issueStatusRecord = ao.create(IssueStatusRecord.class, issueIdParam);
            issueStatusRecord.setCount(0);
            issueStatusRecord.setSuccess("0");

            issueStatusRecord.save();
        }
    }

    @Override
    public void update(String success, int id, int count) {
        // id is the record's own primary key, not the issue ID. count is added to the stored
        // total, so a stored 1 plus count 1 gives 2.
        IssueStatusRecord issueStatusRecord = ao.get(IssueStatusRecord.class, id);
        issueStatusRecord.setSuccess(success);
        issueStatusRecord.setCount(issueStatusRecord.getCount() + count);

        issueStatusRecord.save();
    }

    @Override
    public List<IssueStatusRecord> getNeedRepeat() {
        // With the limit at 3, counts 0, 1 and 2 qualify here and count 3 goes to getNeedStop.
        // Rows whose success is 1 appear in neither list.
        IssueStatusRecord[] issueStatusRecords = ao.find(IssueStatusRecord.class, Query.select().where(
                "SUCCESS != 1 AND COUNT < ? ", REPEATE));
        return Arrays.stream(issueStatusRecords).collect(Collectors.toList());
    }

    @Override
    public List<IssueStatusRecord> getNeedStop() {
        IssueStatusRecord[] issueStatusRecords = ao.find(IssueStatusRecord.class, Query.select().where(
                "SUCCESS != 1 AND COUNT >= ? ", REPEATE));
        return Arrays.stream(issueStatusRecords).collect(Collectors.toList());
    }

    @Override
    public IssueStatusRecord getByIssueId(long issueId) {
        IssueStatusRecord[] issueStatusRecords = ao.find(IssueStatusRecord.class, Query.select().where(
                "ISSUE_ID = ?", issueId));
        // Returns null when the issue has no record, and the first one found when there are
        // several.
        return issueStatusRecords
                .length > 0 ? issueStatusRecords[0] : null;
    }

    @ConstructorProperties("ao")
    public IssueStatusRecordServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }
}
