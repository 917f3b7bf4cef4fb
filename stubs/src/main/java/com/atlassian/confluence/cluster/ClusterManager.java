/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.cluster;

import java.util.Collection;

public interface ClusterManager {
    boolean isClustered();

    ClusterNodeInformation getThisNodeInformation();

    Collection<ClusterNodeInformation> getAllNodesInformation();
}
