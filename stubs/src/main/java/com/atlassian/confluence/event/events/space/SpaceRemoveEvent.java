/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent {
    private final Space space;

    public SpaceRemoveEvent(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
