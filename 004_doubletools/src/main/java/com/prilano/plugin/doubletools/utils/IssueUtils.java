/*
 * Creates, fills and updates Jira issues from incoming requirement and defect beans, and reports
 * issue state back to a configured callback URL. getAppProperties reads app.json from the home
 * directory into a map holding baseUrl, callBackUrl and the RFieldMap field mappings. Several
 * public methods take that result as a pair and cast its right side, so its left flag must be
 * checked first. setJiraFileValue applies system fields and setCustomFileValue applies custom
 * fields before createIssue or updateIssue saves the issue; addFileUrl needs an issue that already
 * has an ID. For outbound updates, changeIssueStatus moves an issue along its workflow, and
 * customWebHook posts a JSON payload built from the issue and its mapped business number,
 * recording HTTP failures in the status record service.
 */
package com.prilano.plugin.doubletools.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.prilano.plugin.doubletools.ao.entity.IssueStatusRecord;
import com.prilano.plugin.doubletools.ao.service.IssueMapService;
import com.prilano.plugin.doubletools.ao.service.IssueStatusRecordService;
import com.prilano.plugin.doubletools.ao.service.RequirementService;
import com.prilano.plugin.doubletools.rest.bean.DefectBean;
import com.prilano.plugin.doubletools.rest.bean.RequirementBean;
import com.prilano.plugin.doubletools.utils.pojo.FieldMapEntity;
import com.prilano.plugin.doubletools.utils.tpenum.CustomFieldType;
import com.prilano.plugin.doubletools.utils.tpenum.WorkflowEnum;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own: the fields are injected services set once in the constructor,
 * and configuration is re-read from disk on each getAppProperties call rather than cached.
 */
@SuppressWarnings({"Duplicates", "ALL"})
public class IssueUtils {
    private static final Logger log = LoggerFactory.getLogger(IssueUtils.class);

    private final WorkflowManager workflowManager;

    private final IssueService issueService;

    private final IssueManager issueManager;

    private final CustomFieldManager customFieldManager;

    private final UserManager userManager;

    private final OptionsManager optionsManager;

    private final IssueTypeManager issueTypeManager;

    private final ProjectManager projectManager;

    private final IssueMapService issueMapService;

    private final PriorityManager priorityManager;

    private final RequirementService requirementService;

    private final IssueStatusRecordService issueStatusRecordService;

    private final ApplicationProperties applicationProperties;

    private final RemoteIssueLinkService remoteIssueLinkService;


    // Name of the JSON configuration file, resolved against the application home directory in
    // getAppProperties.
    private static final String CONF = "app.json";
    // Keys that getAppProperties requires in app.json; the BASEURL and CALLBACKURL values are
    // stored as one-element lists, and RFIELDMAP as a list of FieldMapEntity.
    private static final String BASEURL = "baseUrl";
    private static final String RFIELDMAP = "RFieldMap";

    public final static String REQUIREMENT = "需求";
    // customWebHook posts to the single element stored under this key.
    public static final String CALLBACKURL = "callBackUrl";


    // Runs the workflow transition and, only when it reports success, saves the issue through
    // IssueManager as the project lead with a default update request. The cast requires the caller
    // to pass a MutableIssue, and the returned pair is statusTransition's flag and message
    // unchanged.
    public Pair<Boolean, String> changeIssueStatus(Issue issue, WorkflowEnum workflowEnum) {
        MutableIssue mutableIssue = (MutableIssue) issue;
        Pair<Boolean, String> pair = statusTransition(issue, workflowEnum);
        if (pair.getLeft()) {
            issueManager.updateIssue(issue.getProjectObject().getProjectLead(), mutableIssue, UpdateIssueRequest.builder().build());
        }
        return pair;
    }

    // Returns a new, unsaved issue from the platform IssueFactory; it has no ID until it is passed
    // to createIssue.
    public MutableIssue getIssueByFactory() {
        IssueFactory issueFactory = ComponentAccessor.getIssueFactory();
        MutableIssue issue = issueFactory.getIssue();
        return issue;
    }

    // Posts the issue's outbound payload to the configured callback URL and reports the outcome.
    // The right side of the result is the ID of the status record that existed for the issue
    // before the call, or -1 when there was none. A failure during the HTTP call adds a new record
    // with the current time and flag, while a configuration failure returns early without
    // recording anything.
    public Pair<Boolean, Integer> customWebHook(Issue issue, boolean flag) {
        // 超时时间2秒
        int timeout = 2;

        // Connect, socket read and pool-lease timeouts all use the same 2 seconds, so a slow
        // callback fails quickly into the catch block.
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        RequestConfig build = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                .build();
        clientBuilder.setDefaultRequestConfig(build);
        Pair<Boolean, Object> appProperties = getAppProperties();
        Object right = appProperties.getRight();
        Long id = issue.getId();
        IssueStatusRecord issueStatusRecord = issueStatusRecordService.getByIssueId(id);
        // When configuration loading fails, right holds the error message rather than the map, so
        // it must not be cast below.
        if (!appProperties.getLeft()) {
            log.error(String.format("调用hook,失败,流水帐号是：; ISSUE 的ID 是：" + id) + "; 原因是 " + right);
            return new MutablePair<>(false, issueStatusRecord == null ? -1 : issueStatusRecord.getID());
        }
        // getAppProperties stores callBackUrl as a one-element list, so index 0 is the URL itself.
        String s = (String) ((java.util.List) ((Map) right).get(CALLBACKURL)).get(0);
        HttpPost httppost = new HttpPost(s);
        httppost.addHeader("Content-Type", "application/json; charset=utf-8");
        // The body is the map from getBackInfo serialised by fastjson; its keys depend on the
        // issue type name, and an issue of any other type sends an empty object.
        String string = JSONObject.toJSONString(getBackInfo(issue, (Map) right));
        StringEntity se = new StringEntity(string, StandardCharsets.UTF_8);
        httppost.setEntity(se);
        HttpResponse response = null;
        CloseableHttpClient client = clientBuilder.build();
        try {
            // Reads the request body back only for logging; a StringEntity is repeatable, so it
            // can still be sent afterwards.
            String result1 = EntityUtils.toString(httppost.getEntity(), "utf-8");
            log.error("发送报文信息：" + result1);
            response = client.execute(httppost);
            Header[] allHeaders = response.getAllHeaders();
            log.error("回调状态码 ：" + response.getStatusLine().getStatusCode());
            Arrays.stream(allHeaders).forEach(header -> log.error("回调接口，返回头信息 " + header.getName() + ":" + header.getValue()));
            // Only a 200 response has its body read and logged; an error status (300 and above)
            // takes the failure path, as a thrown exception does.
            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity(), "utf-8");
                log.error("回调状态200 返回报文: " + result);
            } else if (response.getStatusLine().getStatusCode() >= 300) {
                throw new IOException("回调状态码 " + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            log.error(String.format("调用hook,失败,流水帐号是：; ISSUE 的ID 是：" + id) + "; 原因是" + e.getMessage());
            // Only failures from this block create a new status record: connect errors, timeouts
            // and statuses of 300 or above. flag is stored with the record as given.
            issueStatusRecordService.create(id, System.currentTimeMillis(), flag);
            return new MutablePair<>(false, issueStatusRecord == null ? -1 : issueStatusRecord.getID());
        } finally {
            // Both are closed on every path; closeQuietly tolerates the null response left when
            // execute threw.
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(client);
        }
        // Reached for any status below 300, including 2xx codes other than 200, whose bodies are
        // not read.
        return new MutablePair<>(true, issueStatusRecord == null ? -1 : issueStatusRecord.getID());
    }

    // Builds the outbound payload, choosing its shape by the issue type name compared ignoring
    // case. For '需求' issues it starts from every readable property of the stored RequirementBean
    // found by the issue's mapped business number. It then overlays current issue values,
    // refreshes mapped custom fields and converts values back to external codes. For '生产缺陷' issues
    // it builds a fixed set of capitalised keys, and any other type yields an empty map.
    private Map<String, String> getBackInfo(Issue issue, Map conf) {
        Map<String, String> map = new LinkedHashMap<>();

        // The right side of this lookup is the business number linking the issue to the external
        // record, sent as busNo or RequestId.
        Pair<Boolean, String> byIssueId = issueMapService.getByIssueId(issue.getId());
        if (StringUtils.equalsIgnoreCase(issue.getIssueType().getName(), "需求")) {
            List<FieldMapEntity> fieldMapEntities = (List) conf.get(RFIELDMAP);
            RequirementBean byBusNo = requirementService.getByBusNo(byIssueId.getRight());
            try {
                // describe turns the bean into a property-name to string map; if it throws, map
                // stays the empty map created above and only the puts below fill it.
                map = BeanUtils.describe(byBusNo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // describe also emits the getClass property under 'class', which is not part of the
            // payload.
            map.remove("class");
            map.put("busNo", byIssueId.getRight());
            map.put("description", issue.getSummary());
            map.put("notes", issue.getDescription());
            map.put("applyDisplayName", issue.getReporter().getName());
            map.put("platStatus", issue.getStatus().getName());
            map.put("sourceBusNo", String.valueOf(issue.getId()));
            map.put("needLevel", issue.getPriority().getName());

            // Custom values must be written before convertMap runs so that select and date values
            // are converted as well.
            getCustomValue(issue, map, fieldMapEntities);
            map = convertMap(map, fieldMapEntities);

        } else if (StringUtils.equalsIgnoreCase(issue.getIssueType().getName(), "生产缺陷")) {
            map.put("RequestId", byIssueId.getRight());
            map.put("JiraUniqueNo", String.valueOf(issue.getId()));
            map.put("AppNumber", issue.getProjectObject().getKey());
            map.put("Description", issue.getSummary());
            map.put("Assignee", issue.getAssignee().getName());
            map.put("BmcUser", issue.getReporter().getName());

            if (issue.getPriority() != null) {
                // Jira's 'Highest' is sent as 'critical', the reverse of the critical-to-highest
                // mapping in getMatchPriority; other names pass through unchanged, and a missing
                // priority leaves the key out.
                map.put("Priority", (StringUtils.equalsIgnoreCase(issue.getPriority().getName(), "Highest"))
                        ? "critical" : issue.getPriority().getName());
            }
        }
        return map;
    }

    // Rewrites payload values from Jira form to external form, but only for mapping entries with
    // convert set. For JIRA-typed platStatus and needLevel entries and for SELECT entries, the
    // config is read as code-to-name pairs. The value is then replaced by the first code whose
    // name equals it ignoring case. For example, config [{"1":"High"},{"2":"Low"}] turns needLevel
    // 'high' into '1'; an unmatched value is left as is.
    private Map<String, String> convertMap(Map<String, String> map, List<FieldMapEntity> fieldMapEntities) {
        List<FieldMapEntity> collect = fieldMapEntities.stream().filter(f -> f.getConvert()).collect(Collectors.toList());

        for (FieldMapEntity f : collect) {
            String key = f.getArgName();
            String type = f.getType().toUpperCase();
            // valueOf needs the upper-cased type to be a CustomFieldType constant, otherwise it
            // throws IllegalArgumentException out of the loop; JIRA entries with other argument
            // names are left unchanged.
            if (CustomFieldType.JIRA == CustomFieldType.valueOf(type) && StringUtils.equalsIgnoreCase(key, "platstatus")) {
                Map<String, String> m = configInfoToMap(f.getConfig());
                List<String> list = m.keySet().stream()
                        .filter(s -> StringUtils.equalsIgnoreCase(m.get(s), map.get(key))).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    map.put(key, list.get(0));
                }

            } else if (CustomFieldType.JIRA == CustomFieldType.valueOf(type) && StringUtils.equalsIgnoreCase(key, "needLevel")) {
                Map<String, String> m = configInfoToMap(f.getConfig());
                List<String> list = m.keySet().stream()
                        .filter(s -> StringUtils.equalsIgnoreCase(m.get(s), map.get(key))).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    map.put(key, list.get(0));
                }
            } else if (CustomFieldType.SELECT == CustomFieldType.valueOf(type)) {
                Map<String, String> m = configInfoToMap(f.getConfig());
                List<String> list = m.keySet().stream()
                        .filter(s -> StringUtils.equalsIgnoreCase(m.get(s), map.get(key))).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    map.put(key, list.get(0));
                }
            } else if (CustomFieldType.DATETIME == CustomFieldType.valueOf(type)) {
                // Values are parsed with the yyyy-MM-dd HH:mm:ss.SSS pattern and re-emitted as
                // yyyyMMddHHmmss. Empty values are skipped, and a value that fails to parse is
                // logged and left unchanged.
                String originally = map.get(key);
                if (StringUtils.isNotEmpty(originally)) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        map.put(key, dateFormat.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(originally)));
                    } catch (Exception e) {
                        log.error("时间格式转换失败", e);
                    }

                }
            }
        }

        return map;
    }

    // Overwrites payload entries with current custom field values. Only argument names already
    // present in map are touched, and the first custom field with the mapped Jira name is read. A
    // null value becomes an empty string, and entries whose Jira field name matches no custom
    // field keep the bean value.
    private Map<String, String> getCustomValue(Issue issue, Map<String, String> map, List<FieldMapEntity> list) {
        list.parallelStream().forEach(c -> {
            if (map.containsKey(c.getArgName())) {
                Iterator iterator = customFieldManager.getCustomFieldObjectsByName(c.getJiraFieldName()).iterator();
                if (iterator.hasNext()) {
                    Object value = issue.getCustomFieldValue((CustomField) iterator.next());
                    map.put(c.getArgName(), value == null ? "" : value.toString());
                }
            }
        });
        return map;
    }


    // Copies the system fields (project, type, summary, people, priority) from a bean onto the
    // issue, using only mapping entries flagged as Jira fields. The returned user is the project
    // lead, which updateIssue uses as the acting user. An unrecognised bean type is logged and
    // paired with null.
    public Pair<MutableIssue, ApplicationUser> setJiraFileValue(MutableIssue issue, Object bean, Pair<Boolean, Object> pair) {
        List<FieldMapEntity> field = getField(pair, true, bean);

        if (bean instanceof RequirementBean) {

            // The needLevel mapping entry carries the code-to-priority-name config that
            // getMatchPriority uses; without such an entry the priority is left untouched.
            List<FieldMapEntity> needLevel = field.parallelStream().filter(f -> StringUtils.equalsIgnoreCase(f.getArgName(), "needLevel")).collect(Collectors.toList());

            RequirementBean requirementBean = (RequirementBean) bean;

            String code = requirementBean.getApplicationCode();
            // The project key is the application code with hyphens removed, so 'AB-12' becomes
            // 'AB12'. The key must name an existing project, because the result is used directly.
            String replace = StringUtils.replace(code, "-", "");
            Project project = projectManager.getProjectByCurrentKey(replace);

            issue.setProjectId(project.getId());
            // Falls back to the project's first issue type when no global type named '需求' exists.
            // The orElse argument is evaluated either way, so the project needs at least one issue
            // type.
            issue.setIssueType(getIssueTypeByName("需求").orElse(project.getIssueTypes().iterator().next()));

            issue.setSummary(requirementBean.getDescription());
            issue.setDescription(requirementBean.getNotes());
            ApplicationUser projectLead = project.getProjectLead();
            issue.setAssignee(projectLead);
            // Requirements are always reported by the IT_Service account, which getUserOrCreate
            // creates on first use.
            issue.setReporter(getUserOrCreate("IT_Service"));
            if (!needLevel.isEmpty()) {
                issue.setPriority(getMatchPriority(bean, needLevel.get(0)));
            }

            return new MutablePair<>(issue, projectLead);
        } else if (bean instanceof DefectBean) {

            DefectBean defectBean = (DefectBean) bean;

            // Defects use AppNumber as the project key without any rewriting, and assignee and
            // reporter are looked up by user name.
            Project project = projectManager.getProjectByCurrentKey(defectBean.getAppNumber());

            issue.setProjectId(project.getId());
            issue.setIssueType(getIssueTypeByName("生产缺陷").orElse(project.getIssueTypes().iterator().next()));

            issue.setSummary(defectBean.getDescription());
            issue.setAssignee(userManager.getUserByName(defectBean.getAssignee()));
            issue.setReporter(userManager.getUserByName(defectBean.getBmcUser()));
            // The fixed low/medium/high/critical mapping in getMatchPriority needs no config
            // entry, so null is passed.
            issue.setPriority(getMatchPriority(bean, null));
            return new MutablePair<>(issue, project.getProjectLead());
        }

        log.error("传入对象类型异常");
        return new MutablePair<>(issue, null);
    }


    // Attaches each file listed in a requirement's fileJson as a remote link, titled with its
    // filename and pointing to baseUrl plus its filepath; other bean types are ignored. The issue
    // must already be created, since links are keyed by its ID. Each link is validated and created
    // as the project lead.
    public void addFileUrl(Issue issue, Object bean, Pair<Boolean, Object> pair) {
        if (bean instanceof RequirementBean) {
            String baseurl = (String) ((java.util.List) ((Map) pair.getRight()).get(BASEURL)).get(0);
            // fileJson must be a JSON object whose 'files' member is an array; it is round-tripped
            // through a JSON string to get a plain List of maps.
            List list = JSON.parseObject(JSON.toJSONString(JSON.parseObject(((RequirementBean) bean).getFileJson()).get("files")), List.class);

            if (!list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    Object o = list.get(i);
                    Map map = JSON.parseObject(JSON.toJSONString(o), Map.class);
                    ApplicationUser user = issue.getProjectObject().getProjectLead();

                    RemoteIssueLinkBuilder remoteIssueLinkBuilder = new RemoteIssueLinkBuilder();


                    remoteIssueLinkBuilder.issueId(issue.getId());
                    remoteIssueLinkBuilder.title(map.get("filename").toString());
                    // Plain concatenation: a baseUrl ending in '/files/' and a filepath 'a.pdf'
                    // give a URL ending in '/files/a.pdf', so one of the two must carry the
                    // separating slash.
                    remoteIssueLinkBuilder.url(baseurl + map.get("filepath"));

                    RemoteIssueLink remoteIssueLink = remoteIssueLinkBuilder.build();
                    RemoteIssueLinkService.CreateValidationResult createValidationResult = remoteIssueLinkService.validateCreate(user, remoteIssueLink);
                    // A file that fails validation is logged and skipped, and the remaining files
                    // are still linked.
                    if (createValidationResult.isValid()) {
                        remoteIssueLinkService.create(user, createValidationResult);
                    } else {
                        log.error("Failed to create issue link to remote JIRA issue with key '" + issue.getKey() + "' Error(s): " + createValidationResult.getErrorCollection());

                    }
                }
            }
        }
    }

    // Persists a new issue as the given user. On CreateException it logs and returns null, so
    // callers must check the result before using it, for example before addFileUrl.
    public Issue createIssue(ApplicationUser user, MutableIssue mutableIssue) {
        try {
            return issueManager.createIssueObject(user, mutableIssue);
        } catch (CreateException e) {
            log.error(user.getDisplayName() + "；创建ISSUE失败：" + e.getMessage(), e);
        }
        return null;

    }

    // Reapplies the bean's system fields through setJiraFileValue and saves the issue as the user
    // that method returns; custom fields are not touched here. Failures are only logged, so the
    // returned issue carries the in-memory values whether or not the save succeeded.
    public Issue updateIssue(Object bean, MutableIssue mutableIssue, Pair<Boolean, Object> appProperties) {
        Pair<MutableIssue, ApplicationUser> pair = setJiraFileValue(mutableIssue, bean, appProperties);
        try {
            issueManager.updateIssue(pair.getRight(), pair.getLeft(), UpdateIssueRequest.builder().build());
        } catch (Exception e) {
            log.error("更新ISSUE 失败，原因是 " + e.getMessage());
        }
        return pair.getLeft();
    }


    // Sets custom field values from the bean's properties for mapping entries not flagged as Jira
    // fields. Each entry's argument name must be a bean property and its Jira field name must
    // match a custom field; the first field of that name is used. The entry's type decides how the
    // string is converted. Reflection errors from describe propagate to the caller.
    public MutableIssue setCustomFileValue(MutableIssue issue, Object bean, Pair<Boolean, Object> appProperties) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Map<String, String> map = BeanUtils.describe(bean);
        List<FieldMapEntity> field = getField(appProperties, false, bean);

        for (FieldMapEntity c : field) {
            String argName = c.getArgName();
            if (map.containsKey(argName)) {
                Iterator iterator = customFieldManager.getCustomFieldObjectsByName(c.getJiraFieldName()).iterator();
                if (iterator.hasNext()) {
                    CustomField customField = (CustomField) iterator.next();
                    String value = map.get(argName);
                    switch (CustomFieldType.valueOf(c.getType().toUpperCase())) {
                        case TEXTFIELD:
                            issue.setCustomFieldValue(customField, value);
                            break;
                        case TEXTAREA:
                            issue.setCustomFieldValue(customField, value);
                            break;
                        case SELECT:
                            // Select values are set only when convert is on. The bean value is
                            // looked up as a code in the config, and the mapped name must match a
                            // root option; any miss leaves the field unchanged.
                            if (c.getConvert()) {
                                Map<String, String> stringStringMap = configInfoToMap(c.getConfig());
                                if (stringStringMap.containsKey(value)) {
                                    Option option = getSelectCustomField(java.util.Optional.ofNullable(customField), stringStringMap.get(value));
                                    if (option != null) {
                                        issue.setCustomFieldValue(customField, option);
                                    }
                                }

                            }
                            break;
                        case DATETIME:
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                            try {

                                // A null property yields null from describe, and the literal
                                // 'null' is also treated as absent, so such values leave the field
                                // unchanged.
                                if (value != null && (StringUtils.isNotBlank(value)) && !StringUtils.equalsIgnoreCase(value, "null")) {
                                    // Expects yyyyMMddHHmmss, the same form convertMap sends
                                    // outbound, and stores the result as a Timestamp.
                                    Date parse = dateFormat.parse(value);
                                    Timestamp timestamp = new Timestamp(parse.getTime());
                                    log.warn("DATETIME=argName:{},filedName:{}, value:{}", new Object[]{argName, customField.getFieldName(), value});
                                    issue.setCustomFieldValue(customField, timestamp);
                                }
                            } catch (Exception e) {
                                log.error("error 日期设置错误" + e.getLocalizedMessage());
                            }
                            break;
                        // Types without a case here are ignored.
                        default:
                    }
                }
            }
        }
        return issue;
    }


    // Returns the configured field mappings whose jiraField flag equals wanted. !(wanted ^
    // jiraField) is true exactly when both are equal, so wanted true keeps system-field entries
    // and false keeps custom-field entries. Both bean kinds read the RFieldMap list.
    private List<FieldMapEntity> getField(Pair<Boolean, Object> appProperties, Boolean wanted, Object bean) {
        String configKey = "";
        if (bean instanceof RequirementBean) {
            configKey = RFIELDMAP;
        } else {//DefectBean
            configKey = RFIELDMAP;
        }
        Object right = appProperties.getRight();

        List<FieldMapEntity> customFieldEntities = (List) ((Map) right).get(configKey);

        return customFieldEntities.stream().filter(f -> !(wanted ^ f.getJiraField())).collect(Collectors.toList());
    }


    // Finds the first root option of the field's first config whose value contains the text
    // ignoring case, so 'High' also matches 'Highest' if that option comes first. Returns null
    // when nothing matches.
    private Option getSelectCustomField(java.util.Optional<CustomField> customField, String value) {
        FieldConfig customFieldConfig = getCustomFieldConfig(customField);
        Options options = optionsManager.getOptions(customFieldConfig);
        List<Option> rootOptions = options.getRootOptions();

        List<Option> ll = rootOptions.stream()
                .filter(option -> StringUtils.containsIgnoreCase(option.getValue(), value))
                .collect(Collectors.toList());

        if (ll.size() > 0) {
            return ll.get(0);
        }
        return null;
    }

    // Same lookup as getSelectCustomField, but requires an exact, case-sensitive match on the
    // option value.
    private Option getRadioCustomField(java.util.Optional<CustomField> customField, String i) {
        FieldConfig customFieldConfig = getCustomFieldConfig(customField);
        Options options = optionsManager.getOptions(customFieldConfig);
        List<Option> rootOptions = options.getRootOptions();

        List<Option> ll = rootOptions.stream()
                .filter(option -> option.getValue().equals(i))
                .collect(Collectors.toList());

        if (ll.size() > 0) {
            return ll.get(0);
        }
        return null;
    }

    // Resolves the config from the field's first configuration scheme and that scheme's first
    // config; an absent field, no schemes or no configs all give null.
    private FieldConfig getCustomFieldConfig(java.util.Optional<CustomField> customField) {
        if (customField.isPresent()) {
            List<FieldConfigScheme> schemes = customField.get().getConfigurationSchemes();
            if (schemes != null && !schemes.isEmpty()) {
                FieldConfigScheme sc = schemes.get(0);
                Map configs = sc.getConfigsByConfig();
                if (configs != null && !configs.isEmpty()) {
                    FieldConfig config = (FieldConfig) configs.keySet().iterator().next();
                    return config;
                }
            }
        }
        return null;
    }


    // Advances the issue one workflow step, but only from the '待发布' status; any other status fails
    // with a timestamped message. The current status is mapped to a WorkflowEnum, and if that
    // equals the target the call succeeds without a transition. Otherwise the action on the
    // current step named after the mapped entry's next step is validated and executed as the
    // project lead. toWorkflow is used only in that equality check.
    private Pair<Boolean, String> statusTransition(Issue issueObject, WorkflowEnum toWorkflow) {

        JiraWorkflow workflow = workflowManager.getWorkflow(issueObject);

        Status status = issueObject.getStatus();

        ApplicationUser user = issueObject.getProjectObject().getProjectLead();

        String statusName = status.getName();
        log.info("step1:issue当前状态：" + statusName);

        if (!StringUtils.equalsIgnoreCase("待发布", statusName)) {
            return new ImmutablePair<>(false, LocalDateTime.now() + ";   当前ISSUE状态不是'待发布'");
        }

        WorkflowEnum itsmWorkflow = WorkflowEnum.getByJiraStatusName(statusName);
        if (itsmWorkflow == toWorkflow) {
            return new ImmutablePair<>(true, "状态转换成功");
        }

        StepDescriptor linkedStep = workflow.getLinkedStep(status);
        List<ActionDescriptor> actions = linkedStep.getActions();

        for (ActionDescriptor actionDescriptor : actions) {
            // Action names are compared ignoring case. The first match decides the result, and if
            // no action matches, control falls through to the failure at the end.
            if (actionDescriptor.getName().equalsIgnoreCase(itsmWorkflow.getOaWorkflow().getNextStepName())) {
                IssueService.TransitionValidationResult transitionValidationResult = issueService.validateTransition(user, issueObject.getId(),
                        actionDescriptor.getId(), issueService.newIssueInputParameters());
                log.info("status:" + statusName + "--->" + itsmWorkflow.getOaWorkflow().getNextStepName() + "--->");

                if (transitionValidationResult.isValid()) {

                    IssueService.IssueResult transition = issueService.transition(user, transitionValidationResult);

                    log.info("step5:状态变换成功，进入下一层状态变更:" + transition.getIssue().getStatus().getName());
                    return new ImmutablePair<>(true, "状态转换成功");
                } else {
                    log.error("step6:转换失败:" + build(transitionValidationResult.getErrorCollection()));
                    return new ImmutablePair<>(false, LocalDateTime.now() + ";   转换失败");
                }
            }
        }
        return new ImmutablePair<>(false, LocalDateTime.now() + ";   转换失败");
    }


    // Joins the general error messages and the field error messages with commas, so message 'a'
    // and field error 'b' give 'a,b'; returns null when there are no errors. The field errors are
    // added into the collection returned by getErrorMessages before joining.
    String build(ErrorCollection errorCollection) {
        if (errorCollection.hasAnyErrors()) {
            Collection<String> errorMessages = errorCollection.getErrorMessages();
            errorMessages.addAll(errorCollection.getErrors().values());
            return errorMessages.stream().reduce((a, b) -> a + "," + b).get();
        }
        return null;
    }

    // Parses a mapping config that is a JSON array of objects and merges all their entries into
    // one insertion-ordered map. '[{"1":"High"},{"2":"Low"}]' becomes {1=High, 2=Low}, and a key
    // repeated in a later object overwrites the earlier value.
    private Map<String, String> configInfoToMap(String s) {
        JSONArray jsonArray = JSON.parseArray(s);
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            Map map = JSON.parseObject(JSON.toJSONString(JSON.parseArray(s).get(i)), Map.class);
            hashMap.putAll(map);
        }
        return hashMap;
    }

    // Chooses the Jira priority for a bean. A requirement translates its needLevel code through
    // the entry's config, so code '1' with config {1=High} gives the 'High' priority. A code
    // missing from the config passes null to getPriorityByName, which falls back to the first
    // priority. A defect maps low, medium and high to the same names and critical to highest,
    // ignoring case; anything else takes the manager's first priority.
    private Priority getMatchPriority(Object bean, FieldMapEntity fieldMapEntity) {
        Priority priority = null;
        if (bean instanceof RequirementBean) {
            Map<String, String> map = configInfoToMap(fieldMapEntity.getConfig());
            RequirementBean requirementBean = (RequirementBean) bean;
            String needlevel = requirementBean.getNeedLevel();
            priority = getPriorityByName(map.get(needlevel));
        } else {//DefectBean
            DefectBean defectBean = (DefectBean) bean;
            String needlevel = defectBean.getPriority();
            if (StringUtils.equalsIgnoreCase("low", needlevel)) {
                priority = getPriorityByName("low");
            } else if (StringUtils.equalsIgnoreCase("medium", needlevel)) {
                priority = getPriorityByName("medium");
            } else if (StringUtils.equalsIgnoreCase("high", needlevel)) {
                priority = getPriorityByName("high");
            } else if (StringUtils.equalsIgnoreCase("critical", needlevel)) {
                priority = getPriorityByName("highest");
            } else {
                priority = priorityManager.getPriorities().get(0);
            }

        }
        return priority;
    }

    // Returns the first priority whose name equals pName ignoring case. When none does, it logs
    // and returns the first priority in the manager's list, so it never returns null while at
    // least one priority exists.
    private Priority getPriorityByName(String pName) {
        List<Priority> priorityList = priorityManager.getPriorities()
                .stream()
                .filter(priority -> StringUtils.equalsIgnoreCase(pName, priority.getName()))
                .collect(Collectors.toList());
        if (priorityList.size() <= 0) {
            log.error(String.format("Priority  %s does not exist.", pName));
        }

        return priorityList.size() > 0 ? priorityList.get(0) : priorityManager.getPriorities().get(0);
    }

    // Looks up a global issue type by name ignoring case and returns the first match, or an empty
    // Optional.
    private Optional<IssueType> getIssueTypeByName(String typeName) {
        List<IssueType> collect = issueTypeManager.getIssueTypes().stream().filter(issueType ->
                StringUtils.equalsIgnoreCase(typeName, issueType.getName())).collect(Collectors.toList());
        return collect.size() > 0 ? Optional.of(collect.get(0)) : Optional.ofNullable(null);
    }

    // Scans every user for the first whose display name equals the argument ignoring case and
    // returns null when none does; the cost grows with the number of users.
    private ApplicationUser getByDisplayName(String displayname) {
        Collection<ApplicationUser> users = userManager.getUsers();
        List<ApplicationUser> collect = users.parallelStream().filter(user -> StringUtils.equalsIgnoreCase(user.getDisplayName(), displayname)).collect(Collectors.toList());
        return collect.isEmpty() ? null : collect.get(0);
    }

    // Reads app.json from the home directory on every call. On success the right side is a map
    // keyed by the file's own key strings. baseUrl and callBackUrl each hold a one-element list
    // with the string value, and RFieldMap holds a list of FieldMapEntity. On failure the flag is
    // false and the right side is an error message string.
    public Pair<Boolean, Object> getAppProperties() {

        File homeDirectory = applicationProperties.getHomeDirectory();
        File file = new File(homeDirectory, CONF);
        Pair pair = null;
        if (!file.exists()) {
            return new ImmutablePair<>(false, "Profile does not exist!! Path = " + homeDirectory);
        }

        String jsonString = null;
        LinkedHashMap<String, List> map = new LinkedHashMap<>();
        try {
            jsonString = FileUtils.readFileToString(file, "UTF-8");
            JSONObject jsonObject = JSONObject.parseObject(jsonString);

            Set<String> keySet = jsonObject.keySet();
            // All three keys must be present with these exact spellings; extra keys are allowed
            // and ignored by the loop below.
            if (!keySet.contains(BASEURL) || !keySet.contains(RFIELDMAP) || !keySet.contains(CALLBACKURL)) {
                throw new Exception("Profile missing configuration information");
            }
            for (String s : keySet) {
                // Keys are compared after stripping whitespace and ignoring case, but the value is
                // read by the exact constant. A blank value aborts the whole load.
                if (StringUtils.equalsIgnoreCase(StringUtils.strip(s), BASEURL)) {
                    String string = jsonObject.getString(BASEURL);
                    if (StringUtils.isBlank(string)) {
                        throw new Exception("The corresponding key value is empty");
                    }
                    ArrayList<String> strings = new ArrayList<>();
                    strings.add(string);

                    map.put(s, strings);
                } else if (StringUtils.equalsIgnoreCase(StringUtils.strip(s), RFIELDMAP)) {
                    JSONArray jsonArray = jsonObject.getJSONArray(RFIELDMAP);
                    List<FieldMapEntity> list = new LinkedList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        // fastjson binds each array element to FieldMapEntity, so its JSON
                        // property names must match that class.
                        list.add(jsonArray.getObject(i, FieldMapEntity.class));
                    }
                    map.put(s, list);

                } else if (StringUtils.equalsIgnoreCase(StringUtils.strip(s), CALLBACKURL)) {
                    String string = jsonObject.getString(CALLBACKURL);
                    if (StringUtils.isBlank(string)) {
                        throw new Exception("The corresponding key value is empty");
                    }
                    ArrayList<String> strings = new ArrayList<>();
                    strings.add(string);

                    map.put(s, strings);
                }
            }

            pair = new ImmutablePair<>(true, map);
        } catch (Exception e) {
            // Any parse error, missing key or blank value ends up here, and its message is
            // appended to the returned text.
            pair = new ImmutablePair<>(false, "Profile information Is not in the correct format." + e.getMessage());

        }
        return pair;
    }

    // Returns the user with this name, or creates one whose name and display name both equal
    // uname. If creation fails, the stack trace is printed and null is returned, which
    // setJiraFileValue then sets as the reporter.
    private ApplicationUser getUserOrCreate(String uname) {
        ApplicationUser userByName = userManager.getUserByName(uname);
        boolean userExisting = userManager.isUserExisting(userByName);
        if (userExisting) {
            return userByName;
        } else {
            UserDetails userDetails = new UserDetails(uname, uname);
            ApplicationUser user = null;
            try {
                user = userManager.createUser(userDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return user;
        }
    }


    // The ConstructorProperties names list the parameters in order so a dependency container can
    // match them to the fields; each service is stored as given.
    @ConstructorProperties({"workflowManager", "issueService", "issueManager", "customFieldManager", "userManager",
            "optionsManager", "issueTypeManager", "projectManager", "issueMapService", "priorityManager",
            "requirementService", "issueStatusRecordService", "applicationProperties", "remoteIssueLinkService"})
    public IssueUtils(WorkflowManager workflowManager, IssueService issueService, IssueManager issueManager, CustomFieldManager customFieldManager, UserManager userManager, OptionsManager optionsManager, IssueTypeManager issueTypeManager, ProjectManager projectManager, IssueMapService issueMapService, PriorityManager priorityManager, RequirementService requirementService, IssueStatusRecordService issueStatusRecordService, ApplicationProperties applicationProperties, RemoteIssueLinkService remoteIssueLinkService) {
        this.workflowManager = workflowManager;
        this.issueService = issueService;
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.userManager = userManager;
        this.optionsManager = optionsManager;
        this.issueTypeManager = issueTypeManager;
        this.projectManager = projectManager;
        this.issueMapService = issueMapService;
        this.priorityManager = priorityManager;
        this.requirementService = requirementService;
        this.issueStatusRecordService = issueStatusRecordService;
        this.applicationProperties = applicationProperties;
        this.remoteIssueLinkService = remoteIssueLinkService;
    }
}
