/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugins.tasklist.search;

import com.atlassian.confluence.plugins.tasklist.TaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** What to search for: empty id lists mean any page, label or space. */
public class SearchTaskParameters {
    private List<Long> pageIds = new ArrayList<>();
    private List<Long> labelIds = new ArrayList<>();
    private List<Long> spaceIds = new ArrayList<>();
    private int pageIndex;
    private int pageSize = 10;
    private int displayedPages;
    private TaskStatus status;
    private Date startCreatedDate;
    private SearchTaskSortParameter sortParameters;

    public List<Long> getPageIds() {
        return pageIds;
    }

    public void setPageIds(List<Long> pageIds) {
        this.pageIds = pageIds;
    }

    public List<Long> getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(List<Long> labelIds) {
        this.labelIds = labelIds;
    }

    public List<Long> getSpaceIds() {
        return spaceIds;
    }

    public void setSpaceIds(List<Long> spaceIds) {
        this.spaceIds = spaceIds;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getDisplayedPages() {
        return displayedPages;
    }

    public void setDisplayedPages(int displayedPages) {
        this.displayedPages = displayedPages;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public Date getStartCreatedDate() {
        return startCreatedDate;
    }

    public void setStartCreatedDate(Date startCreatedDate) {
        this.startCreatedDate = startCreatedDate;
    }

    public SearchTaskSortParameter getSortParameters() {
        return sortParameters;
    }

    public void setSortParameters(SearchTaskSortParameter sortParameters) {
        this.sortParameters = sortParameters;
    }
}
