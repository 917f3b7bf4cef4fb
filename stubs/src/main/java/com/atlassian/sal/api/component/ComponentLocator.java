/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.sal.api.component;

import standin.host.HostContext;

/** Static access to the host's services (the stand-in host's service context); null when there is none. */
public abstract class ComponentLocator {
    public static <T> T getComponent(Class<T> type) {
        return HostContext.get() == null ? null : HostContext.get().getBeanProvider(type).getIfAvailable();
    }
}
