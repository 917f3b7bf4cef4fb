/*
 * Runs one per-issue sync attempt: it reads the issue id from the job key, calls the webhook for
 * that issue, records the outcome, and unschedules its own job once the call succeeds.
 */
package com.prilano.plugin.doubletools.job;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.scheduler.compat.JobInfo;
import com.prilano.plugin.doubletools.ao.service.IssueStatusRecordService;
import com.prilano.plugin.doubletools.utils.IssueUtils;

import java.beans.ConstructorProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynJobHandlerImpl implements SynJobHandler {
    private static final Logger log = LoggerFactory.getLogger(SynJobHandlerImpl.class);

    private final IssueStatusRecordService issueStatusRecordService;
    private final IssueUtils issueUtils;
    private final IssueManager issueManager;
    private final SynJobScheduler synJobScheduler;

    @Override
    public void execute(JobInfo jobInfo) {
        String jobKey = jobInfo.getJobKey();
        // Takes everything after the first '=': "Job for id tpjk =10001" gives "10001". Without
        // '=' the index is -1, so the whole key is kept.
        String issueid = StringUtils.substring(jobKey, StringUtils.indexOf(jobKey, "=") + 1);


        if (StringUtils.isNotBlank(issueid)) {
            Pair<Boolean, Integer> pair = issueUtils.customWebHook(issueManager.getIssueObject(Long.valueOf(issueid)), false);
            // The success flag is stored as "1" or "0" together with the integer from the pair.
            issueStatusRecordService.update(pair.getLeft() ? "1" : "0", pair.getRight(), 1);
            if (pair.getLeft() == true) {//同步成功停止任务
                // The key is rebuilt from the prefix and id, matching the key
                // TpAloneJobHandlerImpl scheduled this job under.
                synJobScheduler.stop(JOB_KEY_PREFIX + issueid);
            }
            log.warn(jobInfo.getJobHandlerKey() + "正在进行同步。。。。。" + jobKey);
        }
    }



    @ConstructorProperties({"issueStatusRecordService", "issueUtils", "issueManager", "synJobScheduler"})
    public SynJobHandlerImpl(IssueStatusRecordService issueStatusRecordService, IssueUtils issueUtils, IssueManager issueManager, SynJobScheduler synJobScheduler) {
        this.issueStatusRecordService = issueStatusRecordService;
        this.issueUtils = issueUtils;
        this.issueManager = issueManager;
        this.synJobScheduler = synJobScheduler;
    }
}
