/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
