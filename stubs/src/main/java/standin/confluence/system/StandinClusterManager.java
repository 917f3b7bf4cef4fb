/* Stand-in wiki host (not the real wiki server): one server, not clustered. */
package standin.confluence.system;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import org.springframework.stereotype.Component;

import java.util.Collection;
import java.util.Collections;

@Component
public class StandinClusterManager implements ClusterManager {
    private static final ClusterNodeInformation NODE = () -> "standin-node";

    @Override
    public boolean isClustered() {
        // Fixed in this stub: it never reports clustering and has a single constant node, whereas
        // the real manager reflects how the server is actually deployed.
        return false;
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return NODE;
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return Collections.singletonList(NODE);
    }
}
