/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugins.tasklist.search;

public class SearchTaskSortParameter {
    private final SortColumn sortColumn;
    private final SortOrder sortOrder;

    public SearchTaskSortParameter(SortColumn sortColumn, SortOrder sortOrder) {
        this.sortColumn = sortColumn;
        this.sortOrder = sortOrder;
    }

    public SortColumn getSortColumn() {
        return sortColumn;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }
}
