/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.content.service.space;

import com.atlassian.confluence.spaces.Space;

public interface SpaceLocator {
    Space getSpace();
}
