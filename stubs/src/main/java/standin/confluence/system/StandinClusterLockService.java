/* Stand-in wiki host (not the real wiki server): named locks of the one server. */
package standin.confluence.system;

import com.atlassian.beehive.ClusterLockService;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Component
public class StandinClusterLockService implements ClusterLockService {
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    @Override
    public Lock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, k -> new ReentrantLock());
    }
}
