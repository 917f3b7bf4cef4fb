/* Stand-in host (not the real tracker server): global permissions, kept in memory. */
package standin.jira.perm;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import standin.host.PluginDescriptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The global permissions are those the loaded plug-in declares as {@code <global-permission key="...">}
 * modules; each is granted to groups. No group holds one at start.
 */
@Component
public class StandinGlobalPermissionManager implements GlobalPermissionManager {
    private final GroupManager groupManager;
    private final Plugin plugin;
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private volatile List<GlobalPermissionType> types;

    public StandinGlobalPermissionManager(@Lazy GroupManager groupManager, @Lazy Plugin plugin) {
        this.groupManager = groupManager;
        this.plugin = plugin;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey key, ApplicationUser user) {
        if (user == null) {
            return false;
        }
        Set<String> groups = grants.getOrDefault(key.getKey(), new TreeSet<>());
        // No permission implies another here, whereas in the real product a system administrator
        // also holds the administer permission.
        return groupManager.getGroupsForUser(user).stream().anyMatch(g -> groups.contains(g.getName()));
    }

    @Override
    public Collection<GlobalPermissionType> getAllGlobalPermissions() {
        if (types == null) {
            // Only the plug-in's declared permissions are listed, whereas the real manager also
            // lists the built-in global permissions such as administration.
            types = declaredTypes();
        }
        return types;
    }

    @Override
    public Collection<Group> getGroupsWithPermission(GlobalPermissionKey key) {
        return grants.getOrDefault(key.getKey(), new TreeSet<>()).stream()
                .map(groupManager::getGroup).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public boolean addPermission(GlobalPermissionType type, String group) {
        return grants.computeIfAbsent(type.getKey(), k -> new TreeSet<>()).add(group);
    }

    private List<GlobalPermissionType> declaredTypes() {
        List<GlobalPermissionType> list = new ArrayList<>();
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("atlassian-plugin.xml"))) {
                PluginDescriptor d = new PluginDescriptor(url);
                if (d.key.equals(plugin.getKey())) {
                    PluginDescriptor.children(d.root, "global-permission").forEach(e -> list.add(new Type(e.getAttribute("key"))));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the plug-in descriptor", e);
        }
        return list;
    }

    private static final class Type implements GlobalPermissionType {
        private final String key;

        private Type(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public GlobalPermissionKey getGlobalPermissionKey() {
            return GlobalPermissionKey.of(key);
        }
    }
}
