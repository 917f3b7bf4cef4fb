/*
 * Admin-only REST endpoints under /testData that create test fixtures in Confluence: batches of
 * spaces, user accounts placed in the confluence-users group, and pages under each space's home
 * page. Each generated page also gets a column-type due-date reminder configuration through
 * ContentConfigService. getColumnRemindPageIds then reads back the page IDs of every column-type
 * configuration, so generated pages can be listed again. Space and page names come from
 * randomName, which joins a prefix, the current time and a random number.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.RequirePermission;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.security.password.Credential;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("/testData")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DataResource {

    /**
     * Same logger category as GlobalConfigResource, so messages from both resources land in one
     * log stream.
     */
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    private final SpaceManager spaceManager;

    private final PageManager pageManager;

    private final ContentConfigService contentConfigService;

    /**
     * Used only by randomName to stamp generated names with the current time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmsss");


    /**
     * The plugin container supplies the Confluence space and page managers and the reminder
     * configuration service.
     */
    @Inject
    public DataResource(SpaceManager spaceManager, PageManager pageManager, ContentConfigService contentConfigService) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.contentConfigService = contentConfigService;
    }

    /**
     * 创建提醒测试数据
     *
     * @param paramMap spaceKeys：spaceKey，多个逗号隔开
     *                 pageCount：要创建的页面数量
     *                 pageContent：页面的内容
     *                 reminderTitle：设置提醒的标题，如：高评审委员会
     *                 reminderTime：提醒时间，默认 8:00
     * @return 每个空间下创建的页面ID
     */
    @POST
    @Path("reminderTestData")
    @RequirePermission("admin")
    public Response reminderTestData(Map<String, Object> paramMap) {
        // A missing key becomes an empty string. An empty spaceKeys aborts with an error, while an
        // empty pageContent, reminderTitle or reminderTime falls back to the defaults further
        // down.
        String spaceKeys = Objects.toString(paramMap.get("spaceKeys"), "");
        // pageCount has no default. A missing value turns into the text "null", and parseInt
        // throws before any page is created. A value of 0 or less creates no pages, but each
        // existing space is still saved.
        int pageCount = Integer.parseInt(String.valueOf(paramMap.get("pageCount")));
        String pageContent = Objects.toString(paramMap.get("pageContent"), "");
        String reminderTitle = Objects.toString(paramMap.get("reminderTitle"), "");
        String reminderTime = Objects.toString(paramMap.get("reminderTime"), "");

        if(StringUtils.isEmpty(spaceKeys)) return Resp.err("{spaceKeys}不能为空！");
        // Keys are split on commas without trimming, so "A, B" looks up " B" as written. Unknown
        // keys are only logged and skipped.
        String[] spaceKeysSplit = spaceKeys.split(",");
        // 默认内容
        String content = "<p class=\"auto-cursor-target\"><br /></p><table><colgroup><col style=\"width: 49.0px;\" /><col style=\"width: 148.0px;\" /></colgroup><tbody><tr><th>打算</th><th>定位器</th></tr><tr><td>das</td><td>2021-06-07</td></tr><tr><td colspan=\"1\">打</td><td colspan=\"1\">2021-06-08</td></tr><tr><td colspan=\"1\">23呃</td><td colspan=\"1\">2021-06-09</td></tr><tr><td colspan=\"1\">恶趣味2</td><td colspan=\"1\">2021-06-10</td></tr><tr><td colspan=\"1\">问问</td><td colspan=\"1\">2021-06-29</td></tr><tr><td colspan=\"1\">提前</td><td colspan=\"1\">2021-06-08</td></tr><tr><td colspan=\"1\">提前2</td><td colspan=\"1\">2021-06-10</td></tr><tr><td colspan=\"1\">提前多天</td><td colspan=\"1\">2021-06-25</td></tr><tr><td colspan=\"1\">提前多周</td><td colspan=\"1\">2021-06-21</td></tr><tr><td colspan=\"1\">提前多轴2</td><td colspan=\"1\">2021-06-19</td></tr><tr><td colspan=\"1\">提前月</td><td colspan=\"1\">2021-09-07</td></tr><tr><td colspan=\"1\">提前2</td><td colspan=\"1\">2021-10-07</td></tr><tr><td colspan=\"1\">发送到发送到</td><td colspan=\"1\">2021-11-07</td></tr><tr><td colspan=\"1\">提前多月</td><td colspan=\"1\">2021-12-07</td></tr><tr><td colspan=\"1\">132</td><td colspan=\"1\">2022-01-07</td></tr><tr><td colspan=\"1\">ewq</td><td colspan=\"1\">2022-02-07</td></tr><tr><td colspan=\"1\">发的</td><td colspan=\"1\">2022-03-07</td></tr><tr><td colspan=\"1\">恶趣味</td><td colspan=\"1\">2022-04-07</td></tr></tbody></table><p class=\"auto-cursor-target\"><br /></p>";
        // Caller content replaces the built-in sample table. The second column of that table holds
        // yyyy-MM-dd dates, which is the date format the reminder configuration below is set to
        // read.
        if(StringUtils.isNotEmpty(pageContent)) content = pageContent;

        // LinkedHashMap keeps the spaces in request order in the response. A space that is
        // missing, or whose pages all failed, gets no entry.
        Map<String, List<Long>> spaceKeyOfPageIdList = new LinkedHashMap<>();
        for (String spaceKey : spaceKeysSplit) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space != null) {
                for (int i = 0; i < pageCount; i++) {
                    try {
                        Page newPage = new Page();
                        newPage.setTitle(randomName("测试提醒"));
                        newPage.setSpace(space);
                        newPage.setBodyAsString(content);
                        // Both sides of the parent/child link to the home page are set before the
                        // save, so the page is stored as a child of the home page.
                        space.getHomePage().addChild(newPage);
                        newPage.setParentPage(space.getHomePage());
                        pageManager.saveContentEntity(newPage, null);

                        // After the page is saved, its ID is recorded and it gets a column-type
                        // reminder configuration. That configuration reads yyyy-MM-dd dates from
                        // the column titled reminderTitle and runs at reminderTime. The default
                        // title matches the second header of the sample table, and the default
                        // time is 8:00.
                        if (spaceKeyOfPageIdList.get(spaceKey) != null) {
                            List<Long> pageIdList = spaceKeyOfPageIdList.get(spaceKey);
                            pageIdList.add(newPage.getId());
                        } else {
                            List<Long> pageIdList = new ArrayList<>();
                            pageIdList.add(newPage.getId());
                            spaceKeyOfPageIdList.put(spaceKey, pageIdList);
                        }


                        // 页面提醒配置
                        contentConfigService.addContentConfig(new ContentConfigBean(
                                newPage.getId(),
                                "yyyy-MM-dd",
                                StringUtils.isNotEmpty(reminderTitle) ? reminderTitle : "定位器",
                                "column",
                                StringUtils.isNotEmpty(reminderTime) ? reminderTime : "8:00",
                                "1",
                                "{\"creator\":1,\"mender\":1,\"follower\":0,\"otherUsers\":1}",
                                0,
                                1
                        ));

                    } catch (Exception e) {
                        // A failure anywhere in one iteration is logged and the loop moves on to
                        // the next page. This includes a failure of the reminder configuration
                        // after the page has already been saved and its ID recorded.
                        e.printStackTrace();
                        LOGGER.info("创建失败：第" + (i + 1) + "个失败！详情看日志");
                    }
                }
                // The space is saved once, after all of its pages, rather than once per page.
                spaceManager.saveSpace(space);
            } else {
                LOGGER.info("空间Key不存在：" + spaceKey);
            }
        }
        // Result maps each spaceKey to the IDs of its created pages. For example, spaceKeys "A,B"
        // with pageCount 2, where B does not exist, returns {A:[id1,id2]}.
        return Resp.ok(spaceKeyOfPageIdList);
    }

    /**
     * 自动创建空间
     */
    @GET
    @Path("createSpace")
    @RequirePermission("admin")
    public Response createSpace(@QueryParam("mName") String mName, @QueryParam("spaceCount") int spaceCount) throws EntityException {
        // Each iteration creates one space owned by the logged-in user. The key is a random name
        // with prefix "test", and the display name is a random name built from mName. A missing
        // mName makes names start with "null", because string concatenation turns null into that
        // text.
        List<String> spaceKeyList = new ArrayList<>();
        for (int i = 0; i < spaceCount; i++) {
            Space space = spaceManager.createSpace(randomName("test"), randomName(mName), null, DsdApp.getLoggedInUser());
            spaceKeyList.add(space.getKey());
        }
        Map<String, String> map = new HashMap<>();
        // Keys are joined with commas, the same format reminderTestData expects in spaceKeys.
        // spaceCount 0 yields an empty string.
        map.put("spaceKeys", StringUtils.join(spaceKeyList, ","));
        return Resp.ok(map);
    }

    /**
     * 自动创建用户
     */
    @GET
    @Path("createUser")
    @RequirePermission("admin")
    public Response createUser(@QueryParam("count") Integer count) throws EntityException {
        // Both components are looked up at call time through ComponentLocator rather than injected
        // through the constructor.
        UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        GroupManager groupManager = (GroupManager) ComponentLocator.getComponent(GroupManager.class);
        // Every account created below is added to this group.
        Group group = groupManager.getGroup("confluence-users");
        for (int i = 1; i < count; i++) {
            try {
                // One random suffix below 1000000 is used for the username, full name and email.
                // If the name collides with an existing user, creation fails. That failure is
                // caught and printed, so fewer accounts than requested can result.
                int anInt = new Random().nextInt(1000000);

                DefaultUser user = new DefaultUser();
                user.setName("employee" + anInt);
                user.setFullName("员工" + anInt);
                user.setEmail("employee" + anInt + "@qq.com");
                user.setCreated(new Date());
                user.setPassword("123456");

                ConfluenceUser accessorUser = userAccessor.createUser(user, Credential.unencrypted("123456"));
                groupManager.addMembership(group, accessorUser);

                Thread.sleep(10);
            } catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
        // Returns an empty success response even when some accounts could not be created.
        return Resp.ok();
    }

    /**
     * Lists the distinct IDs of pages that have at least one column-type reminder configuration.
     * The Set merges pages with several configurations into one entry and gives no particular
     * order.
     */
    @GET
    @Path("getColumnRemindPageIds")
    @RequirePermission("admin")
    public Response getColumnRemindPageIds() {
        // Pages created by reminderTestData show up here because they are all configured with type
        // "column".
        ContentConfigEntity[] allContentConfig = contentConfigService.getAllContentConfigByType("column");
        Set<Long> pageIdSet = new HashSet<>();
        for (ContentConfigEntity contentConfigEntity : allContentConfig) {
            pageIdSet.add(contentConfigEntity.getPageId());
        }
        return Resp.ok(pageIdSet);
    }


    /**
     * Builds the prefix, then the current time in the sdf pattern, then a random integer from 0 to
     * 99998. For example, prefix "test" gives "test" followed by the timestamp digits and then a
     * number such as 4821. Two calls in the same second differ only in the random part.
     */
    private String randomName(String m) {
        return m + sdf.format(new Date()) + new Random().nextInt(99999);
    }

}
