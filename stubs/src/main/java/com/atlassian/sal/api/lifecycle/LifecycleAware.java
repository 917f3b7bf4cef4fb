/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
