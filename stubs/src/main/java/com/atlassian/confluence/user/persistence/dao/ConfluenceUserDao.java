/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.user.persistence.dao;

import com.atlassian.confluence.user.ConfluenceUser;

public interface ConfluenceUserDao {
    ConfluenceUser findByUsername(String username);
}
