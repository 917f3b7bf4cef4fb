/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface UserSearchService {
    List<ApplicationUser> findUsers(String nameQuery, String emailQuery, UserSearchParams userSearchParams);
}
