/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugins.tasklist.service;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters;

/** The inline tasks of the wiki's pages. */
public interface InlineTaskService {
    PageResponse<Task> searchTasks(SearchTaskParameters parameters);
}
