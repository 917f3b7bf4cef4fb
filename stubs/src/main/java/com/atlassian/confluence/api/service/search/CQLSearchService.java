/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;

/** Searches with the wiki's query language (CQL). */
public interface CQLSearchService {
    PageResponse<Space> searchSpaces(String cql);
}
