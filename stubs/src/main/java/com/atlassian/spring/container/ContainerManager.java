/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.spring.container;

import standin.host.HostContext;

/** Static access to the host's services by bean name (the stand-in host's service context). */
public class ContainerManager {
    public static Object getComponent(String key) {
        return HostContext.getBean(key);
    }
}
