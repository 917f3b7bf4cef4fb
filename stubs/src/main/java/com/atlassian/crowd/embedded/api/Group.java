/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
