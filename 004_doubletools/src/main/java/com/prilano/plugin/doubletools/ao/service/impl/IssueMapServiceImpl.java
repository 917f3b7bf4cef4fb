/*
 * Reads and writes ISSUE_MAP rows through Active Objects. Each lookup runs a single-column query
 * and, when several rows match, takes the first one returned. A miss yields false with a
 * placeholder value rather than null.
 */
package com.prilano.plugin.doubletools.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.prilano.plugin.doubletools.ao.entity.IssueIdMap;
import com.prilano.plugin.doubletools.ao.service.IssueMapService;

import java.beans.ConstructorProperties;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class IssueMapServiceImpl implements IssueMapService {
    //    Active Object
    private final ActiveObjects ao;

    @Override
    public Pair<Boolean, Long> getByInfoId(String id) {
        IssueIdMap[] issueIdMaps = ao.find(
                IssueIdMap.class,
                Query.select().where("INFO_ID = ? ", id));
        if (issueIdMaps != null && issueIdMaps.length > 0) {
            return new MutablePair<>(true, issueIdMaps[0].getIssueId());
        } else {
            // A miss returns (false, 0), so callers should read the flag before using the value.
            return new MutablePair<>(false, (long) 0);
        }
    }

    @Override
    public Pair<Boolean, String> getByIssueId(long id) {
        IssueIdMap[] issueIdMaps = ao.find(
                IssueIdMap.class,
                Query.select().where("ISSUE_ID = ? ", id));
        if (issueIdMaps != null && issueIdMaps.length > 0) {
            return new MutablePair<>(true, issueIdMaps[0].getInfoId());
        } else {
            // A miss pairs false with a placeholder, so check the flag first.
            return new MutablePair<>(false, "");
        }
    }

    @Override
    public void create(String infoid, long issueid) {
        // Both columns are set at insert. No check for an existing pair is made here, so repeated
        // calls add duplicate rows.
        DBParam info_id = new DBParam("INFO_ID", infoid);
        DBParam issue_id = new DBParam("ISSUE_ID", issueid);
        IssueIdMap issueIdMap = ao.create(IssueIdMap.class, info_id, issue_id);
        issueIdMap.save();
    }

    @ConstructorProperties("ao")
    public IssueMapServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }
}
