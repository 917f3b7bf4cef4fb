/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.opensymphony.workflow.loader;

import java.util.List;

public interface StepDescriptor {
    List<ActionDescriptor> getActions();
}
