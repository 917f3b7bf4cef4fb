/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

/** A condition of a web item: the item shows when shouldDisplay is true. */
public abstract class BaseConfluenceCondition {
    public boolean shouldDisplay(java.util.Map<String, Object> context, WebInterfaceContext webInterfaceContext) {
        return shouldDisplay(webInterfaceContext);
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext webInterfaceContext);
}
