/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/** Cluster-wide locks by name. */
public interface ClusterLockService {
    Lock getLockForName(String lockName);
}
