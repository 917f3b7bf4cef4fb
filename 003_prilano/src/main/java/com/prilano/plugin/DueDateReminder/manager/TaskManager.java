/*
 * Collects open inline tasks from a set of spaces and groups them by the user names each task
 * carries, keeping only names on a given reminder list. getAllTasks1 builds the task-search
 * parameters through reflection on classes loaded by the task service's own class loader. It then
 * switches the thread's authenticated user to a system administrator and pages through the
 * results. Each matching task is appended to the caller's map in place, and the thread's previous
 * user is put back afterwards. Any Exception is logged, not thrown.
 */
package com.prilano.plugin.DueDateReminder.manager;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.prilano.plugin.DueDateReminder.converter.TaskConverter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class TaskManager {

    private static final Logger LOGGER = Logger.getLogger(TaskManager.class);
    /**
     * Lower bound on task creation date, computed once at class load as six months before a fixed
     * day; tasks created earlier are left out of the search.
     */
    private static final Date DEFAULT_START_DATE =
        new DateTime(2014, 04, 22, 0, 0).minusMonths(6).toDate();

    /**
     * UserAccessor supplies both the list of users with access and the lookups by name used to
     * find an administrator.
     */
    public TaskManager(InlineTaskService inlineTaskService, UserAccessor userAccessor) {
        this.inlineTaskService = inlineTaskService;
        this.userAccessor = userAccessor;
    }

    private final InlineTaskService inlineTaskService;
    private final UserAccessor userAccessor;

    private ConfluenceUser getUserByName(String userName) {
        ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);

        return confluenceUser;
    }

    /**
     * Output goes into map, keyed by user name, and only for names found in
     * reminderUsersByTaskScheme. If an exception stops the search partway, map keeps every entry
     * added before it.
     */
    public void getAllTasks1(List<Long> spaceIdList, Map<String, List<Task>> map, List<String> reminderUsersByTaskScheme) {
        ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
        try {
            // Loading through the service's class loader gives the same class object that
            // searchTasks is looked up with further down, so the reflective call accepts this
            // parameter object.
            Class<?> clazz = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters");
            Object searchParamsObj = clazz.newInstance();

            List<Long> emptyPageIds = new ArrayList<>();
            Method setPageIds = searchParamsObj.getClass().getMethod("setPageIds", List.class);
            setPageIds.invoke(searchParamsObj, emptyPageIds);

            List<Long> emptyLabelIds = new ArrayList<>();
            Method setLabelIds = searchParamsObj.getClass().getMethod("setLabelIds", List.class);
            setLabelIds.invoke(searchParamsObj, emptyLabelIds);

            // The search gets its own copy of spaceIdList, so the caller's list is not handed to
            // it.
            List<Long> spaceIds = new ArrayList<>();
            spaceIds.addAll(spaceIdList);
            Method setSpaceIds = searchParamsObj.getClass().getMethod("setSpaceIds", List.class);
            setSpaceIds.invoke(searchParamsObj, spaceIds);

            Method setPageIndex = searchParamsObj.getClass().getMethod("setPageIndex", Integer.TYPE);
            setPageIndex.invoke(searchParamsObj, 0);

            Method setPageSize = searchParamsObj.getClass().getMethod("setPageSize", Integer.TYPE);
            // Tasks are read 1000 a page; the search below asks for page after page until one comes
            // back short.
            setPageSize.invoke(searchParamsObj, 1000);

            Method setDisplayedPages = searchParamsObj.getClass().getMethod("setDisplayedPages", Integer.TYPE);
            setDisplayedPages.invoke(searchParamsObj, 1);

            // Only unchecked tasks are requested.
            Method setStatus = searchParamsObj.getClass().getMethod("setStatus", TaskStatus.class);
            setStatus.invoke(searchParamsObj, TaskStatus.UNCHECKED);

            Method setStartCreatedDate = searchParamsObj.getClass().getMethod("setStartCreatedDate", Date.class);
            setStartCreatedDate.invoke(searchParamsObj, DEFAULT_START_DATE);

            // get sort parameters classes
            Class<?> clazzSortColumn = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SortColumn");
            // This stays null if the enum has no DUE_DATE constant, and the sort parameter is then
            // built with null.
            Enum sortColumnEnum = null;
            if (clazzSortColumn.isEnum()) {
                for (Object constant : clazzSortColumn.getEnumConstants()) {
                    Enum<?> enumConstant = (Enum<?>) constant;
                    if (enumConstant.name().equals("DUE_DATE")) {
                        sortColumnEnum = enumConstant;
                        break;
                    }
                }
            }
            Class<?> clazzSortOrder = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SortOrder");
            Enum sortOrderEnum = null;
            if (clazzSortOrder.isEnum()) {
                for (Object constant : clazzSortOrder.getEnumConstants()) {
                    Enum<?> enumConstant = (Enum<?>) constant;
                    if (enumConstant.name().equals("ASCENDING")) {
                        sortOrderEnum = enumConstant;
                        break;
                    }
                }
            }
            // The due-date column and ascending order are combined through the two-argument
            // constructor into the single sort object the search parameters take.
            Class<?> clazzSort = inlineTaskService.getClass().getClassLoader().loadClass("com.atlassian.confluence.plugins.tasklist.search.SearchTaskSortParameter");
            Constructor<?> constructor = clazzSort.getConstructor(clazzSortColumn, clazzSortOrder);
            Object searchSortParamsObj = constructor.newInstance(sortColumnEnum, sortOrderEnum);

            Method setSortParameters = searchParamsObj.getClass().getMethod("setSortParameters", clazzSort);
            setSortParameters.invoke(searchParamsObj, searchSortParamsObj);

            // run the search as the first system administrator found
            List<String> userNamesWithConfluenceAccess = userAccessor.getUserNamesWithConfluenceAccess();
            PermissionManager permissionManager = (PermissionManager) ComponentLocator.getComponent(
                PermissionManager.class);
            ConfluenceUser confluenceSystemAdministrator = null;
            // Users are tried in the order the accessor returns them. A name that resolves to null
            // is skipped, and the first system administrator ends the loop.
            for (String userName : userNamesWithConfluenceAccess) {
                ConfluenceUser user = userAccessor.getUserByName(userName);

                if ((user != null) && permissionManager.isSystemAdministrator(user)) {
                    confluenceSystemAdministrator = user;
                    break;
                }
            }

            if (confluenceSystemAdministrator != null) {
                // This sets the authenticated user for the current thread; the previous user is
                // restored when the method returns.
                AuthenticatedUserThreadLocal.set(confluenceSystemAdministrator);
            } else {
                // With no administrator found, the search still runs, as whichever user was
                // already on the thread.
                LOGGER.error("confluenceSystemAdministrator == null");
            }

            Method searchTasksMethod = inlineTaskService.getClass().getMethod("searchTasks", clazz);

            List<Task> results;
            int pageIndex = 0;
            // Example: 2300 matching tasks give pages of 1000, 1000 and 300, and the loop stops
            // after the short third page. With exactly 2000, an empty third page is fetched before
            // the loop ends.
            do {
                // Post-increment means the first request uses index 0, the next uses 1, and so on.
                setPageIndex.invoke(searchParamsObj, pageIndex++);
                @SuppressWarnings("unchecked")
                PageResponse<Task> tasksPaged = (PageResponse<Task>) searchTasksMethod.invoke(inlineTaskService, searchParamsObj);
                results = tasksPaged.getResults();
                for (Task t : results) {
                    // Each name in this list is handled separately, so a name listed twice adds
                    // the task twice to that user's entry.
                    List<String> userList = TaskConverter.getUserList(t);
                    if (userList.size() > 0) {
                        for (String user : userList) {
                            if (reminderUsersByTaskScheme.contains(user)) {
                                // A missing entry gets a new mutable list. An existing list is
                                // copied, extended and put back, so the map ends up holding a new
                                // list object rather than the one it held before.
                                if (map.get(user) == null) {
                                    map.put(user, new ArrayList<Task>(Collections.singletonList(t)));
                                } else {
                                    List<Task> tasks1 = new ArrayList<Task>(map.get(user));
                                    tasks1.add(t);
                                    map.put(user, tasks1);
                                }
                            }
                        }
                    }
                }
            } while (results.size() == 1000);
        } catch (Exception e) {
            // Reflection failures, missing classes or methods, and errors thrown inside
            // searchTasks all land here. The method then returns normally.
            LOGGER.error("Error when trying to invoke a search on the inlineTaskService", e);
        } finally {
            // This runs after both success and failure, and it puts back even a null previous
            // user.
            AuthenticatedUserThreadLocal.set(previousUser);
        }
    }
}
