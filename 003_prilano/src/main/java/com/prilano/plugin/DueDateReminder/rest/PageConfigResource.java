/*
 * Serves REST endpoints under "content" that create, read, update, toggle and delete due-date
 * reminder rules for a page, and that read and write per-row reminder marks in the page's tables.
 * Rules come from ContentConfigService. Table work parses the rendered or stored page body with
 * Jsoup and matches header text against a rule's comma-separated pageTargets. The validation
 * endpoints flag cells that do not read as a date in the rule's format. The restoreTable endpoint
 * turns tables into header and row data with two toggle columns, and saveTable writes those
 * toggles back as class tokens (a spanState prefix plus the rule id) on stored rows;
 * deletePageConfig strips the tokens again.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.DeviceTypeAwareRenderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.bean.ColumnTarget;
import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;
import com.prilano.plugin.DueDateReminder.bean.DateAndTimeBean;
import com.prilano.plugin.DueDateReminder.bean.TableDataBase;
import com.prilano.plugin.DueDateReminder.bean.TableDataBaseTh;
import com.prilano.plugin.DueDateReminder.bean.TableIconBean;
import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;
import com.prilano.plugin.DueDateReminder.bean.builder.ContentConfigBeanBuilder;
import com.prilano.plugin.DueDateReminder.converter.ContentConfigConverter;
import com.prilano.plugin.DueDateReminder.exception.ReminderException;
import com.prilano.plugin.DueDateReminder.utils.ContentParser;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.ServiceHolder;
import com.prilano.plugin.DueDateReminder.utils.TimeZoneUtils;
import com.prilano.plugin.DueDateReminder.utils.UserUtil;
import com.prilano.plugin.DueDateReminder.utils.Utils;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import static com.prilano.plugin.DueDateReminder.constants.CommonEnum.REMINDER_TYPE_COLUMN;
import static com.prilano.plugin.DueDateReminder.constants.CommonEnum.REMINDER_TYPE_PAGE;

/**
 * JSON in and out. Methods carrying an HTTP annotation are endpoints. verifyColumn,
 * verifyColumnWebHtml, disposeRemindSign, operationSign and getSqlTable have no request mapping
 * and serve as helpers.
 */
@Path("content")
@Consumes({"application/json"})
@Produces({"application/json"})
@Slf4j
public class PageConfigResource {
    // Log4j logger used for the two initialisation messages in getTables; parseColumn logs through
    // the Lombok-generated log field instead.
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    // Every rule read, conflict check, insert, update, enable change and delete in this class goes
    // through this service.
    private final ContentConfigService contentConfigService;
    // Loads pages by id, both for rendering and for saving a rewritten body as a new version.
    private final PageManager pageManager;

    // Marker prefixes written as class tokens on stored table rows, each followed by the rule id,
    // e.g. rule 12 gives "expirationReminder12". saveTable writes index 0 for the pair
    // expireRemind 0 and expireLater 1, index 1 for 1 and 0, index 2 for 0 and 0, and no token for
    // 1 and 1. getTables decodes the tokens with the same mapping, so the two methods must change
    // together.
    private final String[] spanState = {"expirationReminder", "reminderAfterMaturity", "expirationReminderAndReminderAfterMaturity"};

    // Keys read from each posted row map in saveTable; they equal the literal keys getTables puts
    // into its row maps. Inside getTables, locals with the same names hold the translated header
    // labels and hide these fields.
    private final String expireRemind = "expireRemind";
    private final String expireLater = "expireLater";

    // These two services are the only injected state; other Confluence components are fetched per
    // call through ComponentLocator or ServiceHolder.
    @Inject
    public PageConfigResource(ContentConfigService contentConfigService, PageManager pageManager) {
        this.contentConfigService = contentConfigService;
        this.pageManager = pageManager;
    }

    // Lists candidate columns of the page's tables. The page is rendered to HTML, and
    // ContentParser fills a set of ColumnTarget values using the raw dateType and pageTargets
    // query strings. The parser's Boolean result is returned as isNotTh. For an unknown page id
    // the reply is an empty map, not an error.
    @GET
    @Path("{id}/tables/columns")
    public Response parseColumn(@PathParam("id") Long pageId, @QueryParam("dateType") String dateType, @QueryParam("pageTargets") String pageTargets) {
        Map<String, Object> columnResultsMap = new HashMap<>();

        // A set, so a column that the parser adds more than once (by ColumnTarget equality)
        // appears once in the reply.
        Set<ColumnTarget> columnResults = new HashSet<>();
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        if (Objects.nonNull(abstractPage)) {
            // The renderer is looked up by name in ServiceHolder. Rendering with a conversion
            // context built from the page yields rendered HTML rather than the stored body format.
            DeviceTypeAwareRenderer deviceTypeAwareRenderer = (DeviceTypeAwareRenderer) ServiceHolder.get("viewRenderer");
            String renderPageString = deviceTypeAwareRenderer.render(abstractPage.getEntity(), new DefaultConversionContext(abstractPage.toPageContext()));
            Boolean isNotTh = ContentParser.parseColumnsFromContentString(pageId, renderPageString, dateType, columnResults, pageTargets);
            log.info("columnResults:{}", columnResults);
            columnResultsMap.put("columnResults", columnResults);
            columnResultsMap.put("isNotTh", isNotTh);
        }
        return Resp.ok(columnResultsMap);
    }

    //获取页面中用户列
    @GET
    @Path("{id}/tables/userColumns")
    public Response getUserColumns(@PathParam("id") Long pageId) {
        // Same rendering path as parseColumn, but ContentParser.getUserColumnsFromContentString
        // picks the columns, with no date-type or target filter and no logging. An unknown page
        // yields an empty map.
        Map<String, Object> columnResultsMap = new HashMap<>();

        Set<ColumnTarget> columnResults = new HashSet<>();
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        if (Objects.nonNull(abstractPage)) {
            DeviceTypeAwareRenderer deviceTypeAwareRenderer = (DeviceTypeAwareRenderer) ServiceHolder.get("viewRenderer");
            String renderPageString = deviceTypeAwareRenderer.render(abstractPage.getEntity(), new DefaultConversionContext(abstractPage.toPageContext()));
            Boolean isNotTh = ContentParser.getUserColumnsFromContentString(pageId, renderPageString, columnResults);

            columnResultsMap.put("columnResults", columnResults);
            columnResultsMap.put("isNotTh", isNotTh);
        }
        return Resp.ok(columnResultsMap);
    }

    //获取页面中指定列的时间格式
    @GET
    @Path("{id}/tables/getColumnsFormat/{thName}")
    public Response getColumnsFormat(@PathParam("id") Long pageId,
                                     @PathParam("thName") String thName) {
        // Returns, under the key format, whatever ContentParser.columnsFormat reports for the
        // column headed thName in the rendered page. For an unknown page the format key is absent
        // from the reply.
        Map<String, Object> columnResultsMap = new HashMap<>();
        Set<ColumnTarget> columnResults = new HashSet<>();
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        if (Objects.nonNull(abstractPage)) {
            DeviceTypeAwareRenderer deviceTypeAwareRenderer = (DeviceTypeAwareRenderer) ServiceHolder.get("viewRenderer");
            String renderPageString = deviceTypeAwareRenderer.render(abstractPage.getEntity(), new DefaultConversionContext(abstractPage.toPageContext()));
            columnResultsMap.put("format", ContentParser.columnsFormat(renderPageString, thName));
        }
        return Resp.ok(columnResultsMap);
    }

    //查询pageconfig
    @GET
    @Path("getPageConfig")
    public Response getPageConfig(@QueryParam("pageId") Long pageId) {
        // Returns every rule of the page and flags enabled rules whose target columns are missing
        // from the page's tables. Targets are split on commas without trimming, and each must
        // equal a header text exactly. Example: targets "Due,End" on a page whose headers are Due
        // and Owner set targetEmpty to true and emptyTargets to "End". Disabled rules, and rules
        // with nothing missing, are returned as loaded.
        List<ContentConfigBean> contentConfigBeanList = contentConfigService.getAllContentConfig(pageId);
        // The header set is fetched once and shared by all rules in the loop below.
        Set<String> pageAllTableTh = ContentParser.getPageAllTableTh(pageId);
        contentConfigBeanList.forEach(contentConfigBean -> {
            if (contentConfigBean.getEnable() == 1) {
                List<String> targetList = Arrays.stream(contentConfigBean.getPageTargets().split(",")).collect(Collectors.toList());
                Set<String> emptyTargets = targetList.stream().filter(target -> !pageAllTableTh.contains(target)).collect(Collectors.toSet());
                if (emptyTargets.size() > 0) {
                    contentConfigBean.setTargetEmpty(true);
                    contentConfigBean.setEmptyTargets(StringUtils.join(emptyTargets, ","));
                }
            }
        });
        return Resp.ok(contentConfigBeanList);
    }

    //查询pageTh异常
    @GET
    @Path("getAbnormalTableTh")
    public Response getAbnormalTableTh(@QueryParam("pageId") Long pageId) {
        // Counts missing target columns over all enabled rules, using the same split and exact
        // match as getPageConfig. Each rule counts its own misses, so a column missing from two
        // rules counts twice. Example: rule A with "Due,End" and rule B with "End", on a page
        // whose only header is Due, give 1 + 1 = 2. Disabled rules add 0, and a page with no rules
        // gives 0.
        List<ContentConfigBean> contentConfigBeanList = contentConfigService.getAllContentConfig(pageId);
        Set<String> pageAllTableTh = ContentParser.getPageAllTableTh(pageId);
        long abnormalCount = contentConfigBeanList.stream().map(contentConfigBean -> {
            if (contentConfigBean.getEnable() == 1) {
                List<String> targetList = Arrays.stream(contentConfigBean.getPageTargets().split(",")).collect(Collectors.toList());
                return targetList.stream().filter(target -> !pageAllTableTh.contains(target)).count();
            }
            return 0L;
        }).mapToLong(e -> e).sum();

        return Resp.ok(abnormalCount);
    }

    //添加config
    @POST
    @Path("addConfig")
    public Response addConfig(@Valid ContentConfigBean contentConfigBean) throws ReminderException {
        // Stores a new rule after moving its date and time from the caller's time zone to the
        // server's. Only the fields named in the builder chain are copied from the request into a
        // fresh bean, so other posted fields such as id or enable are not passed to the service.
        // Column rules are refused with an error listing the targets that another rule on the page
        // already uses. Page rules are stored without that check. Any other targetType gets a
        // success reply and nothing is stored.
        String remindDate = contentConfigBean.getRemindDate();
        String reminderTime = contentConfigBean.getReminderTime();
        //将当前用户的时区转为confluence服务器的时区
        DateAndTimeBean dateAndTime = TimeZoneUtils.parse2TargetTimeZone(remindDate + " " + reminderTime, TimeZoneUtils.getCurrentUserTimeZoneId(), TimeZoneUtils.getConfluenceServerTimeZoneId());
        // The date and the time of the converted result are both used, because moving between
        // zones can change the date as well as the clock time, e.g. a late-evening time in a zone
        // ahead of the server's can fall on the previous day.
        ContentConfigBean newContentConfigBean = new ContentConfigBeanBuilder()
                .pageId(contentConfigBean.getPageId())
                .pageTargets(contentConfigBean.getPageTargets())
                .dateTimeFormat(contentConfigBean.getDateTimeFormat())
                .targetType(contentConfigBean.getTargetType())
                .reminderTime(dateAndTime.getTime())
                .enableAfterExpiration(contentConfigBean.getEnableAfterExpiration())
                .enableLaterValueExpiration(contentConfigBean.getEnableLaterValue())
                .laterEveryNumber(contentConfigBean.getLaterEveryNumber())
                .laterEveryType(contentConfigBean.getLaterEveryType())
                .laterDeadline(contentConfigBean.getLaterDeadline())
                .laterReminderDays(contentConfigBean.getLaterReminderDays())
                .ruleCheckoutsExpiration(contentConfigBean.getRuleCheckouts())
                //不生成crontab
                .cronExpressions(null)
                .receiveCrowd(contentConfigBean.getReceiveCrowd())
                .receiveUsers(contentConfigBean.getReceiveUsers())
                .userGroupsSelected(contentConfigBean.getUserGroupsSelected())
                .userColumnsSelected(contentConfigBean.getUserColumnsSelected())
                //使用转换为服务器时区后的日期
                .remindDate(dateAndTime.getDate())
                .remarks(contentConfigBean.getRemarks())
                .build();
        if (REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(contentConfigBean.getTargetType())) {
            // null as the rule id means no existing rule is left out of the conflict check,
            // whereas updateContentConfig passes the rule's own id here.
            List<String> existTargets = contentConfigService.isExistTargets(contentConfigBean.getPageId(), null, contentConfigBean.getPageTargets());
            if (existTargets.size() != 0) {
                // The conflicting targets are joined into one bracketed list, e.g. [Due,End],
                // inside the translated message that getDsdException wraps.
                return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.pageConfig.existing.disable", "[" + StringUtils.join(existTargets, ",") + "]")));
            }
            contentConfigService.addContentConfig(newContentConfigBean);
        } else if (REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigBean.getTargetType())) {
            contentConfigService.addContentConfig(newContentConfigBean);
        }
        return Resp.ok();
    }

    // Returns one rule with its recipient users pruned to accounts that still exist and are not
    // disabled. The stored JSON is parsed into UserGroupBean and each user key is resolved. The
    // surviving keys and the unchanged group list are then written back onto the loaded entity as
    // JSON under the keys user and group, before conversion. When the stored field is null the map
    // stays empty and an empty JSON object is set. An unknown id gives an empty success.
    @GET
    @Path("getContentConfigById/{id}")
    public Response getContentConfigById(@PathParam("id") Long id) {
        ContentConfigEntity contentConfigEntity = contentConfigService.getContentConfigById(id);
        if (contentConfigEntity != null) {
            //过滤失效的用户
            List<String> newUsers = new ArrayList<>();
            List<String> groups = new ArrayList<>();
            Map<String, List<String>> userGroupMap = new HashMap<>();
            if (null != contentConfigEntity.getReceiveUserGroups()) {
                UserGroupBean userGroupBean = JSON.parseObject(contentConfigEntity.getReceiveUserGroups(), UserGroupBean.class);
                List<String> users = userGroupBean.getUser();
                if (null != users) {
                    for (String userKey : users) {
                        // Looked up for each user key. A key that resolves to no user, or whose
                        // user name UserUtil reports as disabled, is dropped.
                        UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
                        User user = userAccessor.getUserByKey(new UserKey(userKey));
                        if (user != null && !UserUtil.isDisabled(user.getName())) {
                            newUsers.add(userKey);
                        }
                    }
                }
                userGroupMap.put("user", newUsers);
                // Groups are copied over without any existence or state check.
                groups = userGroupBean.getGroup();
                userGroupMap.put("group", groups);
            }
            contentConfigEntity.setReceiveUserGroups(JSON.toJSONString(userGroupMap));
            return Resp.ok(ContentConfigConverter.convert2Bean(contentConfigEntity));
        }
        return Resp.ok();
    }

    // Anonymous-access variant. It returns the stored rule converted to a bean as loaded, without
    // the recipient pruning done by getContentConfigById. An unknown id gives an empty success.
    @GET
    @AnonymousAllowed
    @Path("getContentConfigNoAuth/{id}")
    public Response getContentConfigNoAuth(@PathParam("id") Long id) {
        ContentConfigEntity contentConfigEntity = contentConfigService.getContentConfigById(id);
        if (contentConfigEntity != null) {
            return Resp.ok(ContentConfigConverter.convert2Bean(contentConfigEntity));
        }
        return Resp.ok();
    }

    // Updates an existing rule from the posted bean. When the bean has no id, or no rule has that
    // id, nothing is changed and success is still returned. Column rules are first checked for
    // target conflicts on the stored rule's page. Page rules go straight to the update. Target
    // types that are neither column nor page are not saved.
    @PUT
    @Path("updateContentConfig")
    public Response updateContentConfig(@Valid ContentConfigBean contentConfigBean) {
        if (contentConfigBean.getId() != null) {
            ContentConfigEntity contentConfigEntity = contentConfigService.getContentConfigById(contentConfigBean.getId());
            //将所有提醒用户全部转为邮箱
            if (contentConfigEntity != null) {
                // Operates on the loaded entity; the update further down receives the posted bean,
                // not this entity.
                UserUtil.getUserEmailByUserKeyAndCrowd(contentConfigEntity, (GroupManager) ComponentLocator.getComponent(GroupManager.class));
                String remindDate = contentConfigBean.getRemindDate();
                String reminderTime = contentConfigBean.getReminderTime();
                //将原规则的用户时区转为confluence服务器的时区
                DateAndTimeBean dateAndTime = TimeZoneUtils.parse2TargetTimeZone(remindDate + " " + reminderTime, TimeZoneUtils.getUserTimeZoneId(contentConfigEntity.getCreator()), TimeZoneUtils.getConfluenceServerTimeZoneId());
                // The converted values overwrite the posted bean, which is what the service
                // receives. The time is read in the rule creator's zone, so the editing user's own
                // zone plays no part.
                contentConfigBean.setRemindDate(dateAndTime.getDate());
                contentConfigBean.setReminderTime(dateAndTime.getTime());
                if (REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(contentConfigBean.getTargetType())) {
                    // The page id comes from the stored rule rather than from the request, and the
                    // rule's own id is passed where addConfig passes null.
                    List<String> existTargets = contentConfigService.isExistTargets(contentConfigEntity.getPageId(), contentConfigBean.getId().intValue(), contentConfigBean.getPageTargets());
                    if (existTargets.size() != 0) {
                        return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.pageConfig.existing.noUpdate", "[" + StringUtils.join(existTargets, ",") + "]")));
                    }
                    //更新规则不更新crontab
                    contentConfigService.updateContentConfig(contentConfigBean);
                } else if (REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigBean.getTargetType())) {
                    //更新规则不更新crontab
                    contentConfigService.updateContentConfig(contentConfigBean);
                }
            }
        }
        return Resp.ok();
    }

    // Switches a rule on or off. The target-conflict check runs only when enabling, so a rule
    // whose columns clash with another can always be disabled. On a conflict the reply is the
    // plain translated message, not wrapped by getDsdException as in addConfig. The id is
    // required: it is unboxed with intValue() when enabling and is passed to updateContentEnable
    // in both cases.
    @PUT
    @Path("updateEnable")
    public Response updateEnable(@Valid ContentConfigBean contentConfigBean) {
        // 启用的时候才校验列是否配置
        if (contentConfigBean.getEnable() == 1) {
            // Here the page id and target list come from the request, unlike updateContentConfig,
            // which takes the page id from the stored rule.
            List<String> existTargets = contentConfigService.isExistTargets(contentConfigBean.getPageId(), contentConfigBean.getId().intValue(), contentConfigBean.getPageTargets());
            if (!existTargets.isEmpty()) {
                return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.pageConfig.existing.disable", "[" + StringUtils.join(existTargets, ",") + "]"));
            }
        }
        contentConfigService.updateContentEnable(contentConfigBean.getId(), contentConfigBean.getEnable());
        return Resp.ok();
    }

    // Deletes a rule, then removes its row markers from the page. Ids that are null, zero or
    // negative, or that match no rule, are ignored with a success reply.
    @DELETE
    @Path("deletePageConfig/{id}")
    public Response deletePageConfig(@PathParam("id") Long id) {
        if (id != null && id > 0) {
            ContentConfigEntity contentConfigById = contentConfigService.getContentConfigById(id);
            if (contentConfigById != null) {
                // Converted before the delete, so that page id, targets and rule id are still
                // available to disposeRemindSign once the stored rule is gone.
                ContentConfigBean contentConfigBean = ContentConfigConverter.convert2Bean(contentConfigById);
                contentConfigService.deleteContentConfigById(id);
                //删除页面表格中规则标记的表格
                disposeRemindSign(contentConfigBean);
            }
        }
        return Resp.ok();
    }

    // Builds two things for the page named in the posted map: an index from column to rules, and
    // per-table error and watch marks. Only enabled column rules take part. When the map also
    // carries html, that client-supplied HTML is checked; otherwise the page is rendered on the
    // server. An empty or missing pageId gives a translated warning error, and a non-numeric one
    // makes Long.valueOf throw NumberFormatException.
    @POST
    @Path("getPageConfigColumn")
    public Response getPageConfigColumn(Map<String, String> requestMap) {
        String pageId = requestMap.get("pageId");
        String html = requestMap.get("html");
        if (StringUtils.isEmpty(pageId)) {
            return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.pageIdWarning"));
        }
        List<ContentConfigBean> contentConfigEntities = contentConfigService.getAllContentConfig(Long.valueOf(pageId));

        Map<String, Object> columnInfo = new HashMap<>();
        //当前页面所有规则列
        Map<String, List<ContentConfigBean>> columnOfConfigListMap = new HashMap<>();
        //页面中所有时间异常的列
        Map<String, List<TableIconBean>> errorTdListMap = new LinkedHashMap<>();
        // Both error maps are keyed by table position as a string. LinkedHashMap keeps keys in the
        // order tables were first visited. Each rule appends its own entries to the same per-table
        // lists.
        Map<String, List<TableIconBean>> errorThListMap = new LinkedHashMap<>();
        for (ContentConfigBean contentConfigEntity : contentConfigEntities) {
            //如果页面中此规则已经启用并且是column类型
            if (contentConfigEntity.getEnable() == 1 && REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                String pageTargets = contentConfigEntity.getPageTargets();
                String[] pageSplit = pageTargets.split(",");
                // A rule listing several columns is filed under each of them, and a column used by
                // several rules collects them all. Example: rule 3 with "Due" and rule 5 with
                // "Due,End" give Due → [3, 5] and End → [5].
                for (String column : pageSplit) {
                    if (columnOfConfigListMap.get(column) != null) {
                        List<ContentConfigBean> contentConfigBeanList = columnOfConfigListMap.get(column);
                        contentConfigBeanList.add(contentConfigEntity);
                    } else {
                        List<ContentConfigBean> contentConfigBeanList = new ArrayList<>();
                        contentConfigBeanList.add(contentConfigEntity);
                        columnOfConfigListMap.put(column, contentConfigBeanList);
                    }
                }

                // Each rule re-parses or re-renders its HTML, so attributes set while checking one
                // rule do not carry over to the next.
                if (StringUtils.isNotEmpty(html)) {
                    verifyColumnWebHtml(contentConfigEntity, html, errorThListMap, errorTdListMap);
                } else {
                    verifyColumn(contentConfigEntity, errorThListMap, errorTdListMap);
                }
            }
        }
        columnInfo.put("columnListMap", columnOfConfigListMap);
        columnInfo.put("errorThListMap", errorThListMap);
        columnInfo.put("errorTdListMap", errorTdListMap);
        return Resp.ok(columnInfo);
    }


    // Has no @Path of its own, so it answers POST on the resource's base path with an empty
    // success.
    @POST
    public Response getPageErrorInfo() {
        return Resp.ok();
    }


    // Checks one rule's target columns in the server-rendered page and records the results in the
    // two maps. In each table, the first row of the first tbody is the header row, and the i-th th
    // of that row is paired by position with the i-th td of every later row. A cell that
    // verifyDateElement cannot read (third argument true) gets error="true" and raises its
    // header's errorCount; a readable cell sets the header's watch to true. A null rule or an
    // unknown page adds nothing.
    private void verifyColumn(ContentConfigBean contentConfigEntity, Map<String, List<TableIconBean>> errorThListMap, Map<String, List<TableIconBean>> errorTdListMap) {
        if (contentConfigEntity != null) {
            Set<String> columnTargetSet = new HashSet<>();
            String pageTargets = contentConfigEntity.getPageTargets();
            if (pageTargets != null) {
                // Only the whole string is trimmed, so spaces next to inner commas stay part of
                // the names and must match header text exactly.
                String[] targetSplit = pageTargets.trim().split(",");
                columnTargetSet.addAll(Arrays.asList(targetSplit));
            }
            Long pageId = contentConfigEntity.getPageId();
            //正文
            AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
            if (abstractPage != null) {

                Document document = Jsoup.parse(ContentParser.getRenderHtml(abstractPage));
                // Applied to the document before tables are collected, as verifyColumnWebHtml,
                // getTables and getSqlTable also do.
                Utils.getTables(document);
                Elements tables = document.getElementsByTag("table");
                for (int tableIndex = 0; tableIndex < tables.size(); tableIndex++) {
                    Element table = tables.get(tableIndex);
                    Element tbody = null;
                    if (table.getElementsByTag("tbody").size() > 0) {
                        tbody = table.getElementsByTag("tbody").get(0);
                    }
                    if (tbody != null) {
                        Elements trs = tbody.getElementsByTag("tr");
                        if (trs != null && trs.size() > 0) {
                            Element titleTr = trs.get(0);
                            Elements ths = titleTr.getElementsByTag("th");
                            for (int i = 0; i < ths.size(); i++) {
                                Element th = ths.get(i);
                                String text = th.text();
                                for (String column : columnTargetSet) {
                                    if (text.equals(column)) {
                                        if (trs.size() > 1) {
                                            for (int j = 1; j < trs.size(); j++) {
                                                Element tr = trs.get(j);
                                                Elements tds = tr.getElementsByTag("td");
                                                if (tds.size() > i) {
                                                    Element td = tds.get(i);
                                                    Date date = ContentParser.verifyDateElement(td, contentConfigEntity.getDateTimeFormat(), true);
                                                    if (date == null) {
                                                        td.attr("error", "true");
                                                        // errorCount is kept as a string attribute on the
                                                        // header cell, starting at 1 and incremented for
                                                        // each failing cell; three bad cells in the column
                                                        // leave errorCount="3".
                                                        String errorCount = th.attr("errorCount");
                                                        if (StringUtils.isEmpty(errorCount)) {
                                                            th.attr("errorCount", "1");
                                                        } else {
                                                            th.attr("errorCount", String.valueOf(Integer.parseInt(errorCount) + 1));
                                                        }
                                                        // watch is overwritten by every checked cell, so its
                                                        // final value reflects the last cell. It matters
                                                        // only for headers without errorCount, since the
                                                        // collection below checks errorCount first.
                                                        th.attr("watch", "false");
                                                    } else {
                                                        th.attr("watch", "true");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Elements carrying the spilt attribute are removed before headers and cells
                    // are counted, so they take no position in the indexes reported below.
                    table.getElementsByAttribute("spilt").remove();
                    Elements ths = table.getElementsByTag("th");
                    // computeIfAbsent creates a list for every table, even one without marks, so
                    // the reply has a key for each table position.
                    List<TableIconBean> thTableIconBeans = errorThListMap.computeIfAbsent(String.valueOf(tableIndex), v -> new ArrayList<>());
                    //按表格序号收集列头标记
                    for (int i = 0; i < ths.size(); i++) {
                        Element th = ths.get(i);
                        // A header with errors is reported with its position among all th of the
                        // table and its count. A header with no errors but with a readable cell is
                        // reported with count 0 and the watch tag. Other headers are not reported.
                        if (th.hasAttr("errorCount")) {
                            thTableIconBeans.add(new TableIconBean(i, Integer.valueOf(th.attr("errorCount")), th.text()));
                        } else if ("true".equals(th.attr("watch"))) {
                            thTableIconBeans.add(new TableIconBean(i, 0, th.text(), "watch"));
                        }
                    }

                    // Cell positions count every td of the table in document order, not per
                    // column. With three cells per data row, the second cell of the second data
                    // row is position 4.
                    Elements tds = table.getElementsByTag("td");
                    List<TableIconBean> tdTableIconBeanList = errorTdListMap.computeIfAbsent(String.valueOf(tableIndex), v -> new ArrayList<>());
                    for (int i = 0; i < tds.size(); i++) {
                        Element td = tds.get(i);
                        if ("true".equals(td.attr("error"))) {
                            // Each bad-cell entry carries its position together with the whole
                            // rule bean.
                            tdTableIconBeanList.add(new TableIconBean(i, contentConfigEntity));
                        }

                    }
                }
            }
        }
    }

    // Performs the same check and collection as verifyColumn, but on HTML posted by the client,
    // parsed as a body fragment. The header row is the first row of the table's first thead, or of
    // the first tbody when there is no thead. The data rows are all rows of the first tbody,
    // starting with the first. When the header sits in that tbody it is visited as a data row too;
    // if it holds only th cells, the td size check skips it.
    private void verifyColumnWebHtml(ContentConfigBean contentConfigEntity, String html, Map<String, List<TableIconBean>> errorThListMap, Map<String, List<TableIconBean>> errorTdListMap) {
        if (contentConfigEntity != null) {
            Set<String> columnTargetSet = new HashSet<>();
            String pageTargets = contentConfigEntity.getPageTargets();
            if (pageTargets != null) {
                String[] targetSplit = pageTargets.trim().split(",");
                columnTargetSet.addAll(Arrays.asList(targetSplit));
            }
            if (html != null) {
                Document document = Jsoup.parseBodyFragment(html);
                Utils.getTables(document);
                // Elements with the tableFloatingHeader class are removed before tables are
                // collected, so their contents take no part in the header lookup or in the table
                // and cell positions.
                document.getElementsByClass("tableFloatingHeader").remove();
                Elements tables = document.getElementsByTag("table");

                for (int tableIndex = 0; tableIndex < tables.size(); tableIndex++) {
                    Element table = tables.get(tableIndex);
                    Elements theads = table.getElementsByTag("thead");
                    Elements tbodys = table.getElementsByTag("tbody");
                    if (tbodys != null && tbodys.size() > 0) {
                        if (theads.size() == 0) {
                            theads = tbodys;
                        }
                        // Only the first header row and the first tbody are used, so a table with
                        // several tbody sections is checked in its first section only.
                        Elements theadTrs = theads.get(0).getElementsByTag("tr");
                        if (theadTrs != null && theadTrs.size() > 0) {
                            Elements ths = theadTrs.get(0).getElementsByTag("th");
                            for (int i = 0; i < ths.size(); i++) {
                                Element th = ths.get(i);
                                String text = th.text();
                                for (String column : columnTargetSet) {
                                    if (text.equals(column)) {
                                        // Read again for each matching header. When the header row
                                        // comes from a thead, every row of the tbody is treated as
                                        // data.
                                        Elements trs = tbodys.get(0).getElementsByTag("tr");
                                        for (int j = 0; j < trs.size(); j++) {
                                            Element tr = trs.get(j);
                                            Elements tds = tr.getElementsByTag("td");
                                            if (tds.size() > i) {
                                                Element td = tds.get(i);
                                                Date date = ContentParser.verifyDateElement(td, contentConfigEntity.getDateTimeFormat(), true);
                                                if (date == null) {
                                                    td.attr("error", "true");
                                                    String errorCount = th.attr("errorCount");
                                                    if (StringUtils.isEmpty(errorCount)) {
                                                        th.attr("errorCount", "1");
                                                    } else {
                                                        th.attr("errorCount", String.valueOf(Integer.parseInt(errorCount) + 1));
                                                    }
                                                    th.attr("watch", "false");
                                                } else {
                                                    th.attr("watch", "true");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The collection below repeats verifyColumn's, with the same position rules
                    // for headers and cells.
                    table.getElementsByAttribute("spilt").remove();
                    Elements ths = table.getElementsByTag("th");
                    List<TableIconBean> thTableIconBeans = errorThListMap.computeIfAbsent(String.valueOf(tableIndex), v -> new ArrayList<>());
                    //按表格序号收集列头标记
                    for (int i = 0; i < ths.size(); i++) {
                        Element th = ths.get(i);
                        if (th.hasAttr("errorCount")) {
                            thTableIconBeans.add(new TableIconBean(i, Integer.valueOf(th.attr("errorCount")), th.text()));
                        } else if ("true".equals(th.attr("watch"))) {
                            thTableIconBeans.add(new TableIconBean(i, 0, th.text(), "watch"));
                        }
                    }

                    Elements tds = table.getElementsByTag("td");
                    List<TableIconBean> tableIconBeanList = errorTdListMap.computeIfAbsent(String.valueOf(tableIndex), v -> new ArrayList<>());
                    for (int i = 0; i < tds.size(); i++) {
                        Element td = tds.get(i);
                        if ("true".equals(td.attr("error"))) {
                            tableIconBeanList.add(new TableIconBean(i, contentConfigEntity));
                        }

                    }
                }
            }
        }
    }

    //查询表格
    @POST
    @Path("restoreTable/{id}")
    public Response getTables(@PathParam("id") Long id) {
        // Turns each table of the rule's rendered page into header descriptors and row maps for
        // the row-mark editor. Tables carrying the SQL output class are skipped. Every remaining
        // table with a tbody yields one TableDataBase, which is empty when none of its headers is
        // a target. A missing, non-positive or unknown id, or a rule without a page id, gives a
        // translated warning error.
        ContentConfigBean contentConfigBean = null;
        if (id != null && id > 0) {
            ContentConfigEntity contentConfigById = contentConfigService.getContentConfigById(id);
            if (contentConfigById != null) {
                contentConfigBean = ContentConfigConverter.convert2Bean(contentConfigById);
            }
        }

        if (null != contentConfigBean && contentConfigBean.getPageId() != null) {
            Page abstractPage = pageManager.getPage(contentConfigBean.getPageId());
            assert abstractPage != null;
            //正文
            Document document = Jsoup.parse(ContentParser.getRenderHtml(abstractPage));
            Utils.getTables(document);
            //  插件设备列:  已到期提醒  和    已到期后提醒

            Elements tables = document.getElementsByTag("table");

            List<TableDataBase> tableDataBases = new ArrayList<>();

            // Translated labels for the two extra columns. These locals hide the fields of the
            // same names, which saveTable uses as row-map keys.
            String expireRemind = DsdHelper.getI18nText("com.prilano.plugin.SettingRemind");
            String expireLater = DsdHelper.getI18nText("com.prilano.plugin.SettingRemindAfter");
            for (Element table : tables) {
                if (!table.hasClass("v-and-b-sqltt-output-table")) {
                    //排除SQL table标识的表格
                    if (table.getElementsByTag("tbody").size() > 0) {
                        Elements tbody = table.getElementsByTag("tbody");
                        if (tbody != null) {
                            Elements trs = tbody.get(0).getElementsByTag("tr");
                            Elements ths = trs.get(0).getElementsByTag("th");

                            Set<String> columnTargetSet = new HashSet<>();
                            String pageTargets = contentConfigBean.getPageTargets();
                            if (pageTargets != null) {
                                String[] targetSplit = pageTargets.trim().split(",");
                                columnTargetSet.addAll(Arrays.asList(targetSplit));
                            }
                            // Positions of header cells whose text equals a target. Given the
                            // early return below, any table whose rows get read has exactly one
                            // such position.
                            Set<Integer> remindThIndex = new HashSet<>();
                            for (int h = 0; h < ths.size(); h++) {
                                for (String s : columnTargetSet) {
                                    if (ths.get(h).text().equals(s)) {
                                        remindThIndex.add(h);
                                    }
                                }
                            }
                            // A table with two or more target columns ends the whole request with
                            // an empty success, and tables already built are discarded.
                            if (remindThIndex.size() > 1) {
                                return Resp.ok();
                            }
                            List<TableDataBaseTh> rowTh = new ArrayList<>();
                            List<Map<Object, Object>> rowTr = new ArrayList<>();
                            for (Element th : ths) {
                                for (String column : columnTargetSet) {
                                    if (th.text().equals(column)) {

                                        // Rows are walked once per matching header, which means
                                        // once in total. Row 0 is taken as the header and builds
                                        // rowTh; every other row builds one row map.
                                        for (int i = 0; i < trs.size(); i++) {
                                            String className = trs.get(i).className();
                                            // Class tokens are split on commas, the separator
                                            // saveTable uses when it appends markers, not on
                                            // spaces.
                                            Set<String> classNames = new HashSet<>();
                                            if (className != null && !"".equals(className)) {
                                                String[] classNameArr = className.trim().split(",");
                                                classNames.addAll(Arrays.asList(classNameArr));
                                            }
                                            // 行中尚无本规则的标记（expirationReminder / reminderAfterMaturity / expirationReminderAndReminderAfterMaturity）时进行初始化
                                            if (!(trs.get(i).className().contains(spanState[0] + contentConfigBean.getId())) &&
                                                    !(trs.get(i).className().contains(spanState[1] + contentConfigBean.getId())) &&
                                                    !(trs.get(i).className().contains(spanState[2] + contentConfigBean.getId()))) {
                                                if (!(trs.get(i).className().contains(spanState[0] + contentConfigBean.getId())) &&
                                                        !(trs.get(i).className().contains(spanState[1] + contentConfigBean.getId())) &&
                                                        !(trs.get(i).className().contains(spanState[2] + contentConfigBean.getId()))) {
                                                    LOGGER.info("进行初始化");
                                                    // i == 0 代表拿到第一个th
                                                    if (i == 0) {
                                                        // Builds one descriptor per original header, with
                                                        // the seventh constructor argument set to 1 only for
                                                        // the target column, then the two label columns at
                                                        // positions n and n+1. Example: headers Task, Owner
                                                        // and Due with target Due give tableThSize 5, flags
                                                        // 0, 0 and 1 for j = 0..2, the remind label at 3 and
                                                        // the remind-after label at 4.
                                                        Elements tableTh = trs.get(i).getElementsByTag("th");
                                                        int tableThSize = tableTh.size() + 2;
                                                        TableDataBaseTh tableDataBaseTh = null;
                                                        for (int j = 0; j < tableThSize; j++) {
                                                            for (Integer thIndex : remindThIndex) {
                                                                // (tableThSize - j) > 2 holds exactly for the
                                                                // positions of the original headers.
                                                                if (((tableThSize - j) > 2) && j != thIndex) {
                                                                    tableDataBaseTh = new TableDataBaseTh(tableTh.get(j).text(), j, j, "center", 0, null, 0, 100, false);
                                                                    rowTh.add(tableDataBaseTh);
                                                                } else if (((tableThSize - j) > 2) && j == thIndex) {
                                                                    tableDataBaseTh = new TableDataBaseTh(tableTh.get(j).text(), j, j, "center", 0, null, 1, 100, false);
                                                                    rowTh.add(tableDataBaseTh);
                                                                }

                                                            }
                                                            if ((tableThSize - j) == 2) {
                                                                tableDataBaseTh = new TableDataBaseTh(expireRemind, expireRemind, j, "center", 1, null, 0, 100, false);
                                                                rowTh.add(tableDataBaseTh);
                                                            }
                                                            if ((tableThSize - j) == 1) {
                                                                tableDataBaseTh = new TableDataBaseTh(expireLater, expireLater, j, "center", 1, null, 0, 100, false);
                                                                rowTh.add(tableDataBaseTh);
                                                            }

                                                        }

                                                    } else {
                                                        // Row map layout: keys 0..n-1 hold each cell after
                                                        // Utils.textCheck, followed by expireRemind,
                                                        // expireLater, key (the row's index in the tbody,
                                                        // which is 1 for the first data row), isWarning and
                                                        // isWarningIcon.
                                                        Elements td = trs.get(i).getElementsByTag("td");
                                                        Map<Object, Object> rowTd = new HashMap<>();
                                                        int isWarning = 0;
                                                        int isWarningIcon = 0;
                                                        for (int j = 0; j < td.size(); j++) {
                                                            rowTd.put(j, Utils.textCheck(td.get(j)));
                                                            for (Integer thIndex : remindThIndex) {
                                                                // A row shorter than the target position passes null
                                                                // as the cell.
                                                                Element cell = thIndex < td.size() ? td.get(thIndex) : null;
                                                                // isWarningIcon is set when the cell fails the check
                                                                // with the third argument true. isWarning is set
                                                                // when it fails either check, so isWarningIcon 1
                                                                // always comes with isWarning 1.
                                                                Date date = ContentParser.verifyDateElement(cell, contentConfigBean.getDateTimeFormat(), true);
                                                                if (date == null) {
                                                                    isWarning = 1;
                                                                    isWarningIcon = 1;
                                                                }
                                                                Date date2 = ContentParser.verifyDateElement(cell, contentConfigBean.getDateTimeFormat(), false);
                                                                if (date2 == null) {
                                                                    isWarning = 1;
                                                                }
                                                            }
                                                        }
                                                        /*
                                                        spanState[0] =  "expirationReminder"
                                                        spanState[1] =  "reminderAfterMaturity"
                                                        spanState[2] =  "expirationReminderAndReminderAfterMaturity"
                                                         */
                                                        rowTd.put("expireRemind", contentConfigBean.getEnable());
                                                        // A row without this rule's marker shows the rule's
                                                        // enable flag and 1. For an enabled rule that is the
                                                        // pair 1 and 1, which saveTable stores as no token.
                                                        rowTd.put("expireLater", 1);
                                                        rowTd.put("key", i);
                                                        rowTd.put("isWarning", isWarning);
                                                        rowTd.put("isWarningIcon", isWarningIcon);
                                                        rowTr.add(rowTd);
                                                    }
                                                }

                                            } else {
                                                LOGGER.info("已初始化");
                                                // i == 0 代表拿到第一个th
                                                if (i == 0) {
                                                    // Header descriptors are built exactly as in the
                                                    // branch for rows without a marker.
                                                    Elements tableTh = trs.get(i).getElementsByTag("th");
                                                    int tableThSize = tableTh.size() + 2;
                                                    TableDataBaseTh tableDataBaseTh = null;
                                                    for (int j = 0; j < tableThSize; j++) {
                                                        for (Integer thIndex : remindThIndex) {
                                                            if (((tableThSize - j) > 2) && j != thIndex) {
                                                                tableDataBaseTh = new TableDataBaseTh(tableTh.get(j).text(), j, j, "center", 0, null, 0, 100, false);
                                                                rowTh.add(tableDataBaseTh);
                                                            } else if (((tableThSize - j) > 2) && j == thIndex) {
                                                                tableDataBaseTh = new TableDataBaseTh(tableTh.get(j).text(), j, j, "center", 0, null, 1, 100, false);
                                                                rowTh.add(tableDataBaseTh);
                                                            }

                                                        }
                                                        if ((tableThSize - j) == 2) {
                                                            tableDataBaseTh = new TableDataBaseTh(expireRemind, expireRemind, j, "center", 1, null, 0, 100, false);
                                                            rowTh.add(tableDataBaseTh);
                                                        }
                                                        if ((tableThSize - j) == 1) {
                                                            tableDataBaseTh = new TableDataBaseTh(expireLater, expireLater, j, "center", 1, null, 0, 100, false);
                                                            rowTh.add(tableDataBaseTh);
                                                        }

                                                    }

                                                } else {
                                                    Elements td = trs.get(i).getElementsByTag("td");
                                                    Map<Object, Object> rowTd = new HashMap<>();
                                                    int isWarning = 0;
                                                    int isWarningIcon = 0;
                                                    for (int j = 0; j < td.size(); j++) {
                                                        rowTd.put(j, Utils.textCheck(td.get(j)));

                                                        for (Integer thIndex : remindThIndex) {
                                                            Element cell = thIndex < td.size() ? td.get(thIndex) : null;
                                                            Date date = ContentParser.verifyDateElement(cell, contentConfigBean.getDateTimeFormat(), true);
                                                            if (date == null) {
                                                                isWarning = 1;
                                                                isWarningIcon = 1;
                                                            }
                                                            Date date2 = ContentParser.verifyDateElement(cell, contentConfigBean.getDateTimeFormat(), false);
                                                            if (date2 == null) {
                                                                isWarning = 1;
                                                            }

                                                        }
                                                    }

                                                    // Marked rows start from the rule's enable and
                                                    // enableAfterExpiration values, then a token of this
                                                    // rule, matched exactly, overrides both: index 0
                                                    // gives 0 and 1, index 1 gives 1 and 0, and index 2
                                                    // gives 0 and 0. Example: the class
                                                    // "x,reminderAfterMaturity7" on rule 7 yields
                                                    // expireRemind 1 and expireLater 0.
                                                    Integer enable = contentConfigBean.getEnable();
                                                    Integer enableAfterExpiration = contentConfigBean.getEnableAfterExpiration();
                                                    for (String name : classNames) {
                                                        if (name.equals(spanState[0] + contentConfigBean.getId())) {
                                                            enable = 0;
                                                            enableAfterExpiration = 1;
                                                        } else if (name.equals(spanState[1] + contentConfigBean.getId())) {
                                                            enable = 1;
                                                            enableAfterExpiration = 0;
                                                        } else if (name.equals(spanState[2] + contentConfigBean.getId())) {
                                                            enable = 0;
                                                            enableAfterExpiration = 0;
                                                        }
                                                    }
                                                    rowTd.put("expireRemind", enable);
                                                    rowTd.put("expireLater", enableAfterExpiration);
                                                    rowTd.put("isWarning", isWarning);
                                                    rowTd.put("isWarningIcon", isWarningIcon);
                                                    rowTd.put("key", i);
                                                    rowTr.add(rowTd);
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                            // Added for every non-SQL table with a tbody, including tables with no
                            // target column, whose lists stay empty. saveTable does not count such
                            // tables when it pairs posted entries with tables.
                            TableDataBase tableDataBase = new TableDataBase(rowTh, rowTr);
                            tableDataBases.add(tableDataBase);
                        }
                    }
                }
            }
            //                    初始化的返回
            return Response.ok(tableDataBases).build();

        }
        return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.pageIdWarning"));
    }


    //修改页面表格行的提醒标记
    @POST
    @Path("saveTable")
    public Response saveTable(Map<String, Object> map) {
        //表格对象  标识  修改包括哪些
        String pid = map.get("pid").toString();

        ContentConfigEntity contentConfigById = contentConfigService.getContentConfigById(Long.parseLong(pid));
        ContentConfigBean contentConfigBean = ContentConfigConverter.convert2Bean(contentConfigById);

        Set<String> columnTargetSet = new HashSet<>();
        List<Integer> tableWithSqlTable = new ArrayList<>();
        String pageTargets = contentConfigBean.getPageTargets();
        if (pageTargets != null) {
            String[] targetSplit = pageTargets.trim().split(",");
            columnTargetSet.addAll(Arrays.asList(targetSplit));
        }

        JSONObject paramsObj = new JSONObject(map);
        JSONArray tableDataBaseArray = paramsObj.getJSONArray("tableDataBase");

        // tableDataBase is serialized and parsed again with fastjson2 to get typed TableDataBase
        // objects. The Integer casts below expect the two toggles as JSON integers.
        List<TableDataBase> tableDataBaseList = JSONArray.parseArray(JSON.toJSONString(tableDataBaseArray), TableDataBase.class);
        if (contentConfigBean.getPageId() != null) {
            Page abstractPage = pageManager.getPage(contentConfigBean.getPageId());
            assert abstractPage != null;
            // As in the page's reminder list, only the creator and wiki or space administrators may change the marks
            ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
            if (loggedInUser == null || !(contentConfigById.getCreator().equals(loggedInUser.getKey().getStringValue())
                    || DsdHelper.isConfluenceAdminLogged() || DsdHelper.isSpaceAdminLogged(abstractPage.getSpace()))) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // The unmodified clone is passed to saveContentEntity as the previous version, so the
            // save creates a new page version rather than changing the current one in place.
            Page clonePage = (Page) abstractPage.clone();
            // Edits go to the stored body so the markers persist in the page source. The rendered
            // copy parsed next is used only to tell which tables are SQL output tables.
            Document document = Jsoup.parse(abstractPage.getBodyAsString());
            Document document2 = Jsoup.parse(ContentParser.getRenderHtml(abstractPage));
            Elements renderedTables = document2.getElementsByTag("table");
            //除去使用SQL表格插件标识的表格
            for (int s = 0; s < renderedTables.size(); s++) {
                // A stored table at position t is handled only if the rendered table at the same
                // position lacks the SQL output class, so stored and rendered tables are taken to
                // appear in the same order.
                if (!renderedTables.get(s).hasClass("v-and-b-sqltt-output-table")) {
                    tableWithSqlTable.add(s);
                }
            }
            Elements tables = document.getElementsByTag("table");
            // tableFor walks tableDataBase in step with the stored tables that have a target
            // header, advancing once per such table through indexTh. Tables without a target
            // column consume no entry.
            int tableFor = 0;//索引
            for (int t = 0; t < tables.size(); t++) {
                for (Integer goodTable : tableWithSqlTable) {
                    if (t == goodTable && tables.get(t).getElementsByTag("tbody").size() > 0) {

                        Elements tbody = tables.get(t).getElementsByTag("tbody");
                        if (tbody != null) {
                            Elements trs = tbody.get(0).getElementsByTag("tr");
                            Elements ths = trs.get(0).getElementsByTag("th");
                            boolean indexTh = false;
                            for (int h = 0; h < ths.size(); h++) {
                                for (String column : columnTargetSet) {
                                    if (ths.get(h).text().equals(column)) {
                                        // i runs over data rows only: tr 0 is the header, so row i
                                        // of the posted entry maps to tr i+1.
                                        for (int i = 0; i < trs.size() - 1; i++) {

                                            String className = trs.get(i + 1).attr("class");
                                            Set<String> classNames = new HashSet<>();
                                            if (className != null && !"".equals(className)) {
                                                String[] classNameArr = className.trim().split(",");
                                                classNames.addAll(Arrays.asList(classNameArr));
                                            }
                                            TableDataBase tableDataBase = tableDataBaseList.get(tableFor);
                                            List<Map<Object, Object>> rowDataList = tableDataBase.getRowDataList();
                                            Map<Object, Object> rowData = rowDataList.get(i);
                                            // Read with the field keys expireRemind and
                                            // expireLater. A missing key gives null, which throws
                                            // when unboxed in the comparisons below.
                                            Integer remind = (Integer) rowData.get(expireRemind);
                                            Integer remindAfter = (Integer) rowData.get(expireLater);
                                            // A row with no class gets exactly one marker for the
                                            // chosen pair, except the pair 1 and 1, which leaves
                                            // the row as it is. Example: pid "7" with 0 and 0 sets
                                            // the class to
                                            // "expirationReminderAndReminderAfterMaturity7".
                                            if (className == null || "".equals(className)) {
                                                if (remind == 0 && remindAfter == 1) {
                                                    trs.get(i + 1).attr("class", spanState[0] + pid);
                                                }
                                                if (remind == 1 && remindAfter == 0) {
                                                    trs.get(i + 1).attr("class", spanState[1] + pid);
                                                }
                                                if (remind == 0 && remindAfter == 0) {
                                                    trs.get(i + 1).attr("class", spanState[2] + pid);
                                                }

                                            } else {
                                                // When a row already carries this rule's marker,
                                                // operationSign swaps that token for the one the new
                                                // pair needs, or only removes it for 1 and 1. A pair
                                                // equal to the current state changes nothing.
                                                // Example: "x,expirationReminder7" with 1 and 0
                                                // becomes x plus reminderAfterMaturity7, joined by a
                                                // comma in set order.
                                                for (String name : classNames) {
                                                    if (name.equals(spanState[0] + pid)) {
                                                        if (remind == 1 && remindAfter == 0) {
                                                            String str = operationSign(classNames, spanState[0] + pid, spanState[1] + pid);
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                        if (remind == 0 && remindAfter == 0) {
                                                            String str = operationSign(classNames, spanState[0] + pid, spanState[2] + pid);
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                        if (remind == 1 && remindAfter == 1) {
                                                            String str = operationSign(classNames, spanState[0] + pid, "");
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                    } else if (name.equals(spanState[1] + pid)) {
                                                        if (remind == 0 && remindAfter == 1) {
                                                            String str = operationSign(classNames, spanState[1] + pid, spanState[0] + pid);
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                        if (remind == 0 && remindAfter == 0) {
                                                            String str = operationSign(classNames, spanState[1] + pid, spanState[2] + pid);
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                        if (remind == 1 && remindAfter == 1) {
                                                            String str = operationSign(classNames, spanState[1] + pid, "");
                                                            trs.get(i + 1).attr("class", str);
                                                        }

                                                    } else if (name.equals(spanState[2] + pid)) {
                                                        if (remind == 1 && remindAfter == 0) {
                                                            String str = operationSign(classNames, spanState[2] + pid, spanState[1] + pid);
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                        if (remind == 0 && remindAfter == 1) {
                                                            String str = operationSign(classNames, spanState[2] + pid, spanState[0] + pid);
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                        if (remind == 1 && remindAfter == 1) {
                                                            String str = operationSign(classNames, spanState[2] + pid, "");
                                                            trs.get(i + 1).attr("class", str);
                                                        }
                                                    } else {
                                                        // A token that is not this rule's marker leads to
                                                        // appending a marker only when no marker of this
                                                        // rule is present at all. With several such tokens,
                                                        // the same value, built from the original class
                                                        // string, is written each time.
                                                        if ((!classNames.contains(spanState[0] + pid)) && (!classNames.contains(spanState[1] + pid)) && (!classNames.contains(spanState[2] + pid))) {
                                                            if (remind == 0 && remindAfter == 1) {
                                                                trs.get(i + 1).attr("class", className + "," + spanState[0] + pid);
                                                            }
                                                            if (remind == 1 && remindAfter == 0) {
                                                                trs.get(i + 1).attr("class", className + "," + spanState[1] + pid);
                                                            }
                                                            if (remind == 0 && remindAfter == 0) {
                                                                trs.get(i + 1).attr("class", className + "," + spanState[2] + pid);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (!indexTh) {
                                            tableFor++;
                                            indexTh = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Jsoup.parse wraps the stored body in html and body elements, so only the inner HTML
            // of body is written back.
            abstractPage.setBodyAsString(document.body().html());
            pageManager.saveContentEntity(abstractPage, clonePage, null);
            return Response.ok(map).build();
        }
        return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.pageIdWarning"));
    }


    // Removes every marker of one column rule from the rows of the stored page body and saves a
    // new version; page rules are left alone. Every table with a tbody is scanned, without the
    // SQL-table filter that saveTable applies. In each table, only rows below a header cell naming
    // a target are rewritten. For column rules the page is saved even when no marker was found.
    public void disposeRemindSign(ContentConfigBean contentConfigBean) {
        if (contentConfigBean.getTargetType().equals(REMINDER_TYPE_COLUMN.getDateFormatEnString())) {

            Set<String> columnTargetSet = new HashSet<>();
            String pageTargets = contentConfigBean.getPageTargets();
            if (pageTargets != null) {
                String[] targetSplit = pageTargets.trim().split(",");
                columnTargetSet.addAll(Arrays.asList(targetSplit));
            }
            Page abstractPage = null;
            if (contentConfigBean.getPageId() != null) {
                abstractPage = pageManager.getPage(contentConfigBean.getPageId());
            }
            assert abstractPage != null;
            Page clonePage = (Page) abstractPage.clone();
            Document document = Jsoup.parse(abstractPage.getBodyAsString());
            Elements tables = document.getElementsByTag("table");
            for (int t = 0; t < tables.size(); t++) {
                if (tables.get(t).getElementsByTag("tbody").size() > 0) {
                    Elements tbody = tables.get(t).getElementsByTag("tbody");
                    if (tbody != null) {
                        Elements trs = tbody.get(0).getElementsByTag("tr");
                        Elements ths = trs.get(0).getElementsByTag("th");
                        for (Element th : ths) {
                            for (String column : columnTargetSet) {
                                if (th.text().equals(column)) {
                                    for (int i = 0; i < trs.size() - 1; i++) {
                                        // Splitting on commas and also removing "" drops empty
                                        // tokens. For rule 7, "x,expirationReminder7" becomes "x".
                                        // A row holding only a marker, or having no class, ends up
                                        // with an empty class attribute.
                                        Set<String> classNames = new HashSet<>(Arrays.asList(trs.get(i + 1).attr("class").split(",")));
                                        classNames.removeAll(Arrays.asList("", spanState[0] + contentConfigBean.getId(),
                                                spanState[1] + contentConfigBean.getId(), spanState[2] + contentConfigBean.getId()));
                                        trs.get(i + 1).attr("class", String.join(",", classNames));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            abstractPage.setBodyAsString(document.body().html());
            pageManager.saveContentEntity(abstractPage, clonePage, null);
        }
    }

    // Returns the class tokens with removeSign taken out and addSign put in, joined by commas; a
    // null or empty addSign only removes. The caller's set is copied, so it stays unchanged for
    // the rest of saveTable's token loop. Token order follows HashSet iteration and can differ
    // from the original: {"a","expirationReminder7"} with addSign reminderAfterMaturity7 yields
    // the two tokens in either order.
    public String operationSign(Set<String> classNames, String removeSign, String addSign) {
        Set<String> copyClassNames = new HashSet<>(classNames);
        copyClassNames.remove(removeSign);
        if (addSign != null && !"".equals(addSign)) {
            copyClassNames.add(addSign);
        }
        return String.join(",", copyClassNames);
    }

    //查询config
    @GET
    @Path("getPageConfigList")
    public Response getPageConfigList(@QueryParam("pageId") Long pageId) {
        // Delegates to getPageContentConfig, whereas getPageConfig uses getAllContentConfig and
        // adds missing-target flags.
        List<ContentConfigBean> contentConfigBeanList = contentConfigService.getPageContentConfig(pageId);
        return Resp.ok(contentConfigBeanList);
    }

    //判断sql表格插件是否启用
    @GET
    @Path("getSqlTablePlugin")
    public Response get() {
        // Replies 1 when Utils reports the SQL table plugin as enabled and 0 otherwise.
        if (Utils.getPluginStateWhetherEnable("com.v-and-b.sqlTableFilterPlugin")) {
            return Resp.ok(1);
        }
        return Resp.ok(0);
    }

    // Returns the positions, among the rendered page's tables after Utils.getTables, of tables
    // that do not carry the SQL output class. saveTable builds this kind of list inline for its
    // rendered copy, but without the Utils.getTables step.
    public List<Integer> getSqlTable(AbstractPage abstractPage) {
        Document document = Jsoup.parse(ContentParser.getRenderHtml(abstractPage));
        Utils.getTables(document);
        Elements tables = document.getElementsByTag("table");
        List<Integer> sqlTable = new ArrayList<>();
        for (int i = 0; i < tables.size(); i++) {
            if (!tables.get(i).hasClass("v-and-b-sqltt-output-table")) {
                sqlTable.add(i);
            }
        }
        return sqlTable;
    }

}
