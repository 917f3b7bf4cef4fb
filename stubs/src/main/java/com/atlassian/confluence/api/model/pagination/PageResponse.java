/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.pagination;

import java.util.ArrayList;
import java.util.List;

/** One page of results. */
public class PageResponse<T> {
    private final List<T> results;

    public PageResponse(List<T> results) {
        this.results = new ArrayList<>(results);
    }

    public List<T> getResults() {
        return results;
    }
}
