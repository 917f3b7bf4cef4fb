/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.space.SpaceLocator;

public interface SpaceService {
    SpaceLocator getKeySpaceLocator(String spaceKey);
}
