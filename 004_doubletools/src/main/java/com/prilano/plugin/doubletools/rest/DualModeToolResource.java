/*
 * Exposes JSON endpoints under "tool" that turn requirement and defect payloads into Jira issues,
 * and a status update endpoint for mapped issues. A requirement arrives as a raw string and is
 * validated before it is stored. A defect is stored without validation. Both then go through
 * createIssue. createIssue loads application properties and asks isCreated whether the payload's
 * key already maps to an issue. A mapped issue is updated in place. Otherwise a new issue is
 * built, filled, created and linked, and the key-to-id mapping is saved. Results travel as (issue,
 * success, message) triples that the endpoints turn into RestSimpleBean replies.
 */
package com.prilano.plugin.doubletools.rest;

import com.alibaba.fastjson.JSON;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.prilano.plugin.doubletools.ao.service.DefectService;
import com.prilano.plugin.doubletools.ao.service.IssueMapService;
import com.prilano.plugin.doubletools.ao.service.RequirementService;
import com.prilano.plugin.doubletools.rest.bean.DefectBean;
import com.prilano.plugin.doubletools.rest.bean.RequirementBean;
import com.prilano.plugin.doubletools.rest.bean.RestSimpleBean;
import com.prilano.plugin.doubletools.rest.bean.UpdateBean;
import com.prilano.plugin.doubletools.rest.validator.ValidatorUtils;
import com.prilano.plugin.doubletools.utils.IssueUtils;
import com.prilano.plugin.doubletools.utils.tpenum.WorkflowEnum;

import java.time.LocalDateTime;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * This is a RESTful interface for creation
 */
@Path("tool")
@Consumes({ "application/json" })
@Produces({ "application/json" })
@AllArgsConstructor
@Slf4j
public class DualModeToolResource {

    // Set through the all-args constructor; issueMapService stores and looks up the link between
    // an external key and a Jira issue id.
    private final IssueUtils issueUtils;
    private final IssueManager issueManager;
    private final IssueMapService issueMapService;
    private final RequirementService requirementService;
    private final DefectService defectService;
    private final ValidatorUtils  validatorUtils;


    // The body is read as a raw string and parsed with fastjson here, unlike the defect endpoint,
    // which binds its bean directly.
    @POST
    @Path("/create/requirement")
    public Response CreateByRequirement(String requirementBean) {

        RequirementBean bean = JSON.parseObject(requirementBean, RequirementBean.class);
        log.error(bean.toString());
        //校验判断传入参数是否合法
        Triple<Issue, Boolean, String> triple = validatorUtils.isValid(bean);
        // Only a payload the validator accepts is stored and turned into an issue; otherwise the
        // validator's own triple decides the reply.
        if (triple.getMiddle()) {
            requirementService.create(bean);
            // The triple is replaced, so a payload that passes validation but fails issue creation
            // still gets the failure reply.
            triple = createIssue(bean);
        }
        // The reply carries code "0000" on success and one fixed failure code otherwise; the
        // triple's message is not returned.
        return Response.ok(triple.getMiddle() ? new RestSimpleBean(String.valueOf("0000"),
                "SUCCESS") : new RestSimpleBean(String.valueOf("其它"), "FAILED")).build();

    }

    @POST
    @Path("/create/defect")
    public Response CreateByDefect(DefectBean defectBean) {

        defectService.create(defectBean);
        Triple<Issue, Boolean, String> triple = createIssue(defectBean);
        // The triple's message is passed back to the caller with code 200 on success or 500 on
        // failure.
        return Response.ok(triple.getMiddle() ? new RestSimpleBean(String.valueOf(200), triple.getRight()) :
                new RestSimpleBean(String.valueOf(500), triple.getRight())).build();

    }

    @PUT
    @Path("/update")
    public Response Update(UpdateBean updateBean) {
        Pair<Issue, WorkflowEnum> pair = getIssueAndStatus(updateBean);
        // The status side is always R02, so this branch is skipped when the unique number has no
        // mapping or the mapped id yields no issue.
        if (pair.getLeft() != null && pair.getRight() != null) {
            Pair<Boolean, String> booleanStringPair = issueUtils.changeIssueStatus(pair.getLeft(), pair.getRight());
            return Response.ok(new RestSimpleBean(booleanStringPair.getLeft() ? String.valueOf(200) : String.valueOf(500),
                    booleanStringPair.getRight())).build();
        }
        return Response.ok(new RestSimpleBean(String.valueOf(500), ";   传入数据异常,请核实")).build();

    }

    /**
     * @param updateBean update request
     * @return the mapped issue (null if no mapping exists) and the target status, which is always R02
     */
    private Pair<Issue, WorkflowEnum> getIssueAndStatus(UpdateBean updateBean) {
        // This uses the same lookup as isCreated, so the bus number or request id that created an
        // issue finds it again here as systemUniqueNo.
        Pair<Boolean, Long> byInfoId = issueMapService.getByInfoId(updateBean.getSystemUniqueNo());
        WorkflowEnum status = WorkflowEnum.R02;
        if (byInfoId.getLeft()) {
            MutableIssue issue = issueManager.getIssueObject(byInfoId.getRight());
            return new ImmutablePair<>(issue, status);
        }
        return new ImmutablePair<>(null, status);
    }

    /**
     * @param o
     * @Description: bean may be requirementBean or defectBean
     * @return: org.apache.commons.lang3.tuple.Triple<com.atlassian.jira.issue.Issue , java.lang.Boolean , java.lang.String>
     * 创建(更新)issue 并提供状态 是否成功等
     */
    private Triple<Issue, Boolean, String> createIssue(Object o) {
        //start loaded custom and jira field
        Pair<Boolean, Object> pair = issueUtils.getAppProperties();

        // Without the properties, no lookup or write happens and a null issue is returned.
        if (!pair.getLeft()) {
            log.error(String.format("Failed to create or update ISSUE; The reason is that " + pair.getRight()));
            return new ImmutableTriple<>(null, false, "创建或更新ISSUE 失败");
        }
        //check to be created
        Triple<Boolean, Long, String> stringTriple = isCreated(o);

        // For an existing mapping the issue is updated, and no new mapping is recorded.
        if (stringTriple.getLeft()) {
            MutableIssue mutableIssue = issueManager.getIssueObject(stringTriple.getMiddle());
            Issue issue = issueUtils.updateIssue(o, mutableIssue, pair);
            return new ImmutableTriple<>(issue, true, "已更新对应ISSUE");
        } else {

            //create issue
            MutableIssue issue = issueUtils.getIssueByFactory();

            // Declared outside the try so the failure path can return it; it stays null if an
            // exception occurs before the custom fields are set.
            MutableIssue mutableIssue = null;

            try {
                //set jira value
                Pair<MutableIssue, ApplicationUser> mutableIssue1 = issueUtils.setJiraFileValue(issue, o, pair);

                //set custom field
                mutableIssue = issueUtils.setCustomFileValue(mutableIssue1.getLeft(), o, pair);

                // The user returned with the populated issue is passed on as the creating user.
                ApplicationUser right = mutableIssue1.getRight();

                Issue issue1 = issueUtils.createIssue(right, mutableIssue);
                //下面去更新需求里面的jiraUrl
                issueUtils.addFileUrl(issue1, o, pair);
                //添加映射关系
                issueMapService.create(String.valueOf(stringTriple.getRight()), issue1.getId());
                return new ImmutableTriple<>(issue1, true, "创建成功");

            } catch (Exception e) {
                // Only the exception message is logged, and control falls through to the failure
                // triple, whose message is prefixed with the current time.
                log.error(String.format("Failed to create;  %s ", e.getMessage()));
            }
            return new ImmutableTriple<>(mutableIssue, false, LocalDateTime.now() + ";   创建失败");

        }
    }

    /**
     * @param o:
     * @return whether an issue is already mapped, its id, and the bean's key
     * @Description: check is created by requirementBean or Defect
     */
    private Triple<Boolean, Long, String> isCreated(Object o) {

        // Anything that is not a RequirementBean is cast to DefectBean.
        if (o instanceof RequirementBean) {
            String id = ((RequirementBean) o).getBusNo();
            Pair<Boolean, Long> infoId = issueMapService.getByInfoId(id);
            // The key is returned along with the lookup result so createIssue can save the mapping
            // after creating a new issue.
            return new MutableTriple<>(infoId.getLeft(), infoId.getRight(), id);
        } else {
            String id = ((DefectBean) o).getRequestId();
            Pair<Boolean, Long> infoId = issueMapService.getByInfoId(id);
            return new MutableTriple<>(infoId.getLeft(), infoId.getRight(), id);
        }
    }


}
