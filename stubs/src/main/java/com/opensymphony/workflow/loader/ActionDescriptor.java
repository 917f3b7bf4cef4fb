/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.opensymphony.workflow.loader;

public interface ActionDescriptor {
    int getId();

    String getName();
}
