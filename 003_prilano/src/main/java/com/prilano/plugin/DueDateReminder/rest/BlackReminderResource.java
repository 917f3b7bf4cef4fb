/*
 * Exposes a JSON REST resource under "blackReminder" through which users record, list and delete
 * blocks on due-date reminders, and list the reminders they could block. Blocks carry a numeric
 * type: 1 and 2 point at a content config (2 also names a date column), and 3 points at spaces.
 * Each add path validates the fields for its type, rejects duplicates through
 * BlackReminderService.isBlackReminderExist, and then stores through addBlackReminder. Listing
 * joins stored blocks with content configs and Confluence pages or spaces, while reminder options
 * come from enabled configs the user can view and is a receiver of.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.SpaceService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.content.service.space.SpaceLocator;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.PermissionHelper;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.ao.BlackReminderEntity;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.BlackReminderService;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.bean.SpaceBean;
import com.prilano.plugin.DueDateReminder.bean.black.BlackReminderBean;
import com.prilano.plugin.DueDateReminder.bean.black.ReminderOption;
import com.prilano.plugin.DueDateReminder.bean.black.ViewBlackReminderBean;
import com.prilano.plugin.DueDateReminder.constants.CommonEnum;
import com.prilano.plugin.DueDateReminder.converter.PageConverter;
import com.prilano.plugin.DueDateReminder.converter.SpaceConverter;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the injected services, so requests share no mutable state beyond what those services
 * keep.
 */
@Slf4j
@Path("blackReminder")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class BlackReminderResource {
    /**
     * Backs listing, duplicate detection, insertion and deletion of block records.
     */
    private final BlackReminderService blackReminderService;
    /**
     * Resolves the content config ids stored in type 1 and 2 blocks, and supplies the configs
     * scanned by pageRemindersToMe.
     */
    private final ContentConfigService contentConfigService;
    /**
     * Read only when a config's follower flag is set, to find users watching the page.
     */
    private final NotificationManager notificationManager;
    private final PageService pageService;
    private final SpaceService spaceService;
    /**
     * Handed to UserUtil so a config's receiver groups can be expanded into user keys.
     */
    private final GroupManager groupManager;

    @Inject
    public BlackReminderResource(BlackReminderService blackReminderService, ContentConfigService contentConfigService,
                                 NotificationManager notificationManager,
                                 PageService pageService, SpaceService spaceService,
                                 GroupManager groupManager) {
        this.blackReminderService = blackReminderService;
        this.contentConfigService = contentConfigService;
        this.notificationManager = notificationManager;
        this.pageService = pageService;
        this.spaceService = spaceService;
        this.groupManager = groupManager;
    }

    @GET
    @Path("getMyDisabledReminders/{type}")
    public Response getMyDisabledReminders(@PathParam("type") int type) {
        BlackReminderEntity[] blackReminderEntities = blackReminderService.getBlackRemindersByType(type);
        List<ViewBlackReminderBean> viewBlackReminders = new ArrayList<>();
        try {
            for (BlackReminderEntity blackReminderEntity : blackReminderEntities) {
                ViewBlackReminderBean viewBlackReminderBean = new ViewBlackReminderBean();
                viewBlackReminderBean.setId(blackReminderEntity.getID());
                viewBlackReminderBean.setType(blackReminderEntity.getType());
                if (type == 1 || type == 2) {
                    ContentConfigEntity contentConfigEntity = contentConfigService.getContentConfigById(
                            Long.parseLong(String.valueOf(blackReminderEntity.getContentConfigId())));
                    if (contentConfigEntity == null) {
                        continue;
                    }
                    // The page comes from the config rather than from the block, so the title,
                    // remind date and remarks shown are the config's current values.
                    PageLocator pageLocator = pageService.getIdPageLocator(contentConfigEntity.getPageId());
                    if (pageLocator != null) {
                        Page page = pageLocator.getPage();
                        if (page == null) {
                            continue;
                        }
                        viewBlackReminderBean.setPageTitle(page.getTitle());
                        viewBlackReminderBean.setPageBean(PageConverter.toBean(page));
                        viewBlackReminderBean.setRemindDate(contentConfigEntity.getRemindDate());
                        viewBlackReminderBean.setRemindRemarks(contentConfigEntity.getRemarks());
                        viewBlackReminderBean.setDateColumn(blackReminderEntity.getDateColumn());
                        Space space = page.getSpace();
                        SpaceBean spaceBean = SpaceConverter.toBean(space);
                        viewBlackReminderBean.setSpaceBeans(spaceBean);
                    }
                } else if (type == 3) {
                    // The block's spaces value is passed whole as a single space key to the
                    // locator.
                    SpaceLocator spaceLocator = spaceService.getKeySpaceLocator(blackReminderEntity.getSpaces());
                    if (spaceLocator != null) {
                        Space space = spaceLocator.getSpace();
                        if (space != null) {
                            SpaceBean spaceBean = SpaceConverter.toBean(space);
                            viewBlackReminderBean.setSpaceBeans(spaceBean);
                        }
                    }
                    viewBlackReminderBean.setBeforeDate(blackReminderEntity.getBeforeDate());
                }
                viewBlackReminders.add(viewBlackReminderBean);
            }
        } catch (Exception e) {
            log.error("查询错误，原因为：", e);
        }
        return Resp.ok(viewBlackReminders);
    }

    @POST
    @Path("add")
    public Response add(BlackReminderBean blackReminderBean) {
        blackReminderBean.setUserkey(DsdApp.getLoggedInUser().getKey().getStringValue());
        ConfluenceUser currentUser = DsdApp.getLoggedInUser();
        // Required fields depend on type. A type outside 1 to 3 passes these checks but is refused
        // later by getBlackReminderContentIdDoesItExit; for example, type 5 reaches "type != 1 &&
        // type != 2" and gets false.
        if (blackReminderBean.getType() == 1) {
            if (blackReminderBean.getContentConfigId() == null) {
                return Resp.err(DsdHelper.getI18nTextByUser("com.prilano.plugin.blockedReminder.error.page", currentUser));
            }
        } else if (blackReminderBean.getType() == 2) {
            if (blackReminderBean.getContentConfigId() == null || blackReminderBean.getDateColumn() == null) {
                return Resp.err(DsdHelper.getI18nTextByUser("com.prilano.plugin.blockedReminder.error.column", currentUser));
            }
        } else if (blackReminderBean.getType() == 3) {
            System.out.println("测试：" + blackReminderBean.getSpaces());
            if (StringUtils.isEmpty(blackReminderBean.getSpaces())) {
                return Resp.err(DsdHelper.getI18nTextByUser("com.prilano.plugin.blockedReminder.error.space", currentUser));
            }
        }
        // The duplicate test runs before the config lookup, so a repeated block is reported as a
        // repeat even if its config has since disappeared.
        if (this.blackReminderService.isBlackReminderExist(blackReminderBean)) {
            return Resp.err(DsdHelper.getI18nTextByUser("com.prilano.plugin.blockedReminder.error.repeat", currentUser));
        }
        // Types 1 and 2 need a stored config. Type 3 passes only when it carries no config id:
        // type 3 with contentConfigId 7 reaches the "type != 1 && type != 2" branch and fails.
        if (!getBlackReminderContentIdDoesItExit(blackReminderBean.getContentConfigId(), blackReminderBean.getType())) {
            return Resp.err(DsdHelper.getI18nTextByUser("com.prilano.plugin.blockedReminder.addDataError.fail", currentUser));
        }
        this.blackReminderService.addBlackReminder(blackReminderBean);

        return Resp.ok();
    }

    /**
     * Takes the owner's key from the query string instead of the session. A missing type query
     * parameter binds to the int default 0, which the first check treats as incomplete input.
     */
    @AnonymousAllowed
    @GET
    @Path("autoAddFromUrl")
    public Response autoAddBlackReminder(@QueryParam("type") int type,
                                         @QueryParam("contentConfigId") Integer contentConfigId,
                                         @QueryParam("dateColumn") String dateColumn,
                                         @QueryParam("beforeDate") String beforeDate,
                                         @QueryParam("spaces") String spaces,
                                         @QueryParam("userKey") String userKey) {
        BlackReminderBean blackReminderBean = new BlackReminderBean();
        if (type == 0 || userKey == null) {
            return Resp.err("参数不完全");
        }
        if (type == 1) {
            if (contentConfigId == null) {
                return Resp.err("请选择要屏蔽的页面提醒");
            }
        } else if (type == 2) {
            if (contentConfigId == null || dateColumn == null) {
                return Resp.err("请选择要屏蔽的到期日提醒列");
            }
        } else if (type == 3 && spaces == null) {
            blackReminderBean.setSpaces("[]");
        }
        blackReminderBean.setType(type);
        blackReminderBean.setContentConfigId(contentConfigId);
        blackReminderBean.setDateColumn(dateColumn);
        blackReminderBean.setBeforeDate(beforeDate);
        if (spaces != null)
            blackReminderBean.setSpaces(spaces);
        blackReminderBean.setUserkey(userKey);
        // Unlike add, no content config lookup happens before storing, so any non-null config id
        // passes for types 1 and 2.
        if (this.blackReminderService.isBlackReminderExist(blackReminderBean)) {
            return Resp.err("已设定了相同的提醒屏蔽");
        }
        this.blackReminderService.addBlackReminder(blackReminderBean);
        return Resp.ok();
    }

    @AnonymousAllowed
    @POST
    @Path("addFromUrlNoAuth")
    public Response AddBlackReminderNoAuth(BlackReminderBean blackReminderBean) {
        if (blackReminderBean.getType() == 0 || blackReminderBean.getUserkey() == null) {
            return Resp.err("参数不完全");
        }
        if (blackReminderBean.getType() == 1) {
            if (blackReminderBean.getContentConfigId() == null) {
                return Resp.err("请选择要屏蔽的页面提醒");
            }
        } else if (blackReminderBean.getType() == 2) {
            if (blackReminderBean.getContentConfigId() == null || blackReminderBean.getDateColumn() == null) {
                return Resp.err("请选择要屏蔽的到期日提醒列");
            }
        } else if (blackReminderBean.getType() == 3 && blackReminderBean.getSpaces() == null) {
            blackReminderBean.setSpaces("[]");
        }
        if (this.blackReminderService.isBlackReminderExist(blackReminderBean)) {
            return Resp.err("已设定了相同的提醒屏蔽");
        }
        this.blackReminderService.addBlackReminder(blackReminderBean);
        return Resp.ok();
    }

    @DELETE
    @Path("delete/{id}")
    public Response delete(@PathParam("id") Integer id) {
        // Deletes by record id alone; the response is ok whenever the service call returns without
        // throwing.
        blackReminderService.deleteBlackReminder(id);
        return Resp.ok();
    }


    @GET
    @Path("remindersToMe/{type}")
    public Response pageRemindersToMe(@QueryParam("space") String spaceKey, @PathParam("type") String type,
                                      @QueryParam("search") String search) {
        List<ReminderOption> reminderOptions = new ArrayList<>();
        ConfluenceUser currentUser = DsdApp.getLoggedInUser();
        if (currentUser == null) {
            return Resp.ok(reminderOptions);
        }
        ContentConfigEntity[] contentConfigEntities = this.contentConfigService.getAllContentConfigByType(type);
        System.out.println("长度：" + contentConfigEntities.length);
        for (ContentConfigEntity reminderInfo : contentConfigEntities) {
            // Only configs whose enable flag is exactly 1 are considered; the user must also be
            // able to view the config's page.
            if (reminderInfo.getEnable() == 1) {
                // These beans and the user lookup are repeated for every enabled config, although
                // the user is the same on each pass.
                UserAccessor userAccessor = (UserAccessor) DsdApp.getBean(UserAccessor.class);
                User user = userAccessor.getUserByName(currentUser.getName());
                PermissionHelper permissionHelper = (PermissionHelper) DsdApp.getBean(PermissionHelper.class);
                if (permissionHelper.canViewPage(user, reminderInfo.getPageId())) {
                    huntReminderOption(currentUser.getKey().getStringValue(), reminderInfo, reminderOptions, spaceKey);
                }
            }
        }
        // The search is a case-insensitive substring match. Page-type options match on remarks or
        // page title, column-type options match on date column or page title, and other types are
        // returned unfiltered. For example, "Q3" matches a title "q3 Plan".
        if (StringUtils.isNotEmpty(search)) {
            if (CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString().equals(type)) {
                reminderOptions = reminderOptions.stream().filter(reminderOption -> reminderOption.getRemindRemarks().toLowerCase().contains(search.toLowerCase()) ||
                        reminderOption.getPageTitle().toLowerCase().contains(search.toLowerCase())).collect(Collectors.toList());
            }
            if (CommonEnum.REMINDER_TYPE_COLUMN.getDateFormatEnString().equals(type)) {
                reminderOptions = reminderOptions.stream().filter(reminderOption -> reminderOption.getDateColumn().toLowerCase().contains(search.toLowerCase()) ||
                        reminderOption.getPageTitle().toLowerCase().contains(search.toLowerCase())).collect(Collectors.toList());
            }
        }
        return Resp.ok(reminderOptions);
    }

    /**
     * Appends to the caller's list rather than returning a value; pages that are missing, fall
     * outside the requested space, or do not list the user as a receiver add nothing.
     */
    private void huntReminderOption(String userKey, ContentConfigEntity reminderInfo, List<ReminderOption> reminderOptions, String spaceKey) {
        PageLocator pageLocator = this.pageService.getIdPageLocator(reminderInfo.getPageId());
        if (pageLocator != null) {
            Page page = pageLocator.getPage();
            if (page == null) {
                return;
            }

            // An empty or null space key disables the space filter, so options come from every
            // space.
            if (StringUtils.isNotEmpty(spaceKey)) {
                boolean spacesValidate = false;
                if (spaceKey.equals(page.getSpace().getKey())) {
                    spacesValidate = true;
                }
                if (!spacesValidate) {
                    return;
                }
            }

            if (isUserReceiverOfConfig(userKey, reminderInfo, page)) {
                reminderOptions.add(new ReminderOption(page, reminderInfo, userKey));
            }
        }
    }

    /**
     * Reads receiver flags from the config's receiveCrowd JSON, where a value of 1 enables a
     * source, and tests the sources in order: groups, creator, last modifier, followers, table
     * user columns. The first match returns true. Flags are parsed from their string form, so 1
     * and "1" behave alike. Only userColumns is guarded by has(); the other four keys are read
     * directly.
     */
    private boolean isUserReceiverOfConfig(String userKey, ContentConfigEntity reminderInfo, AbstractPage page) {
        String receiveCrowd = reminderInfo.getReceiveCrowd();
        JSONObject receiveCrowdJson = new JSONObject(receiveCrowd);
        Object creator = receiveCrowdJson.get("creator");
        Object mender = receiveCrowdJson.get("mender");
        Object follower = receiveCrowdJson.get("follower");
        Object otherUsers = receiveCrowdJson.get("otherUsers");
        Object userColumns = null;
        if (receiveCrowdJson.has("userColumns")) {
            userColumns = receiveCrowdJson.get("userColumns");
        }

        // Both sets are filled by UserUtil.getUserKeysByUserColumns, but only the key set decides
        // the result.
        Set<String> userEmailSet = new HashSet<>();
        Set<String> usersKey = new HashSet<>();

        // Group members count only when the config stores receiver groups and the otherUsers flag
        // is 1; with {"otherUsers":0}, the groups are ignored even if the user belongs to one.
        if (reminderInfo.getReceiveUserGroups() != null && otherUsers != null && Integer.parseInt(otherUsers.toString()) == 1) {
            UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
            Set<String> userKeys = UserUtil.getUserKeysByUserGroups(reminderInfo, userAccessor, groupManager);
            if (userKeys.contains(userKey)) return true;
        }

        if (creator != null && Integer.parseInt(creator.toString()) == 1) {
            ConfluenceUser creatorUser = page.getCreator();
            // Keys are compared as strings, so the userKey passed in must be the string form of a
            // ConfluenceUser key.
            if (creatorUser != null && creatorUser.getKey().getStringValue().equals(userKey))
                return true;
        }

        if (mender != null && Integer.parseInt(mender.toString()) == 1) {
            ConfluenceUser lastModifier = page.getLastModifier();
            if (lastModifier != null && lastModifier.getKey().getStringValue().equals(userKey))
                return true;
        }

        if (follower != null && Integer.parseInt(follower.toString()) == 1) {
            // Followers are the receivers of notifications registered on this page; entries
            // without a receiver are skipped.
            List<Notification> notificationList = this.notificationManager.getNotificationsByContent(page);
            for (Notification notification : notificationList) {
                ConfluenceUser receiver = notification.getReceiver();
                if (receiver != null && receiver.getKey().getStringValue().equals(userKey))
                    return true;
            }
        }
        if (userColumns != null && Integer.parseInt(userColumns.toString()) == 1) {
            UserAccessor userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
            // Scans user references in the page's table columns named by the config, filling
            // usersKey before the membership test below.
            UserUtil.getUserKeysByUserColumns(page, reminderInfo, userAccessor, userEmailSet, usersKey);
            if (usersKey.contains(userKey)) {
                System.out.println("表格@用户集合： " + usersKey);
                System.out.println("当前用户： " + userKey);
                return true;
            }
        }

        return false;
    }

    // Space blocks need no content config; page and column blocks need an existing one
    public boolean getBlackReminderContentIdDoesItExit(Integer contentConfigId, int type) {
        // Type 3 without an id is accepted before the type filter, so it never reaches the lookup
        // that unboxes contentConfigId.
        if (type == 3 && contentConfigId == null) return true;
        if (type != 1 && type != 2) return false;
        // The add endpoint rejects null ids for types 1 and 2 before calling this, so unboxing
        // here sees a value on that path.
        ContentConfigEntity contentConfigById = contentConfigService.getContentConfigById((long) contentConfigId.intValue());
        return contentConfigById != null;
    }

    public void getSpaces() {

    }
}
