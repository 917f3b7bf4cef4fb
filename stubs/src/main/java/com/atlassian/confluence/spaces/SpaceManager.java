/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.List;

public interface SpaceManager {
    List<User> getSpaceAdmins(Space space);

    /** The space of that key, or null. */
    Space getSpace(String spaceKey);

    List<Space> getAllSpaces();

    List<Space> getAllSpaces(SpacesQuery query);

    SpaceLogo getLogoForSpace(String spaceKey);

    void saveSpace(Space space);

    Space createSpace(String spaceKey, String name, String description, ConfluenceUser creator);
}
