/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

import com.atlassian.user.User;

import java.util.List;

public interface SpaceManager {
    List<User> getSpaceAdmins(Space space);
}
