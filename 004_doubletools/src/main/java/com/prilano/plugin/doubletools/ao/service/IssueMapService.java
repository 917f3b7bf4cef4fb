/*
 * Two-way lookup between info IDs and issue IDs. Lookups return a found flag paired with the
 * value.
 */
package com.prilano.plugin.doubletools.ao.service;

import org.apache.commons.lang3.tuple.Pair;

public interface IssueMapService {
    Pair<Boolean, Long> getByInfoId(String id);

    Pair<Boolean, String> getByIssueId(long id);

    void create(String infoid, long issueid);
}
