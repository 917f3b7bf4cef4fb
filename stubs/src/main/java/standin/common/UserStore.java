/* Stand-in host (not the real wiki or tracker server): the host's users and groups, kept in memory. */
package standin.common;

import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Users and groups of the stand-in host. An {@code admin}/{@code admin} administrator exists at start,
 * in the groups {@code confluence-administrators} and {@code jira-administrators}.
 * The user of the current request is held per thread ({@link #current()}).
 */
@Component
public class UserStore {
    private static final ThreadLocal<StandinUser> CURRENT = new ThreadLocal<>();

    private final Map<String, StandinUser> users = new ConcurrentHashMap<>();
    private final Set<String> groups = new TreeSet<>();

    public UserStore() {
        StandinUser admin = add("admin", "Administrator", "admin@localhost", "admin");
        addToGroup(admin, "confluence-administrators");
        addToGroup(admin, "confluence-users");
        addToGroup(admin, "jira-administrators");
        addToGroup(admin, "jira-software-users");
    }

    public static StandinUser current() {
        return CURRENT.get();
    }

    public static void setCurrent(StandinUser user) {
        if (user == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(user);
        }
    }

    public StandinUser add(String name, String displayName, String email, String password) {
        StandinUser user = new StandinUser(name, displayName, email, password);
        users.put(user.getKey(), user);
        return user;
    }

    /** By name or key, ignoring case; null if unknown. */
    public StandinUser get(String nameOrKey) {
        return nameOrKey == null ? null : users.get(nameOrKey.toLowerCase());
    }

    public Collection<StandinUser> all() {
        List<StandinUser> list = new ArrayList<>(users.values());
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    public boolean remove(String name) {
        return users.remove(name.toLowerCase()) != null;
    }

    /** The user if the password matches, else null. */
    public StandinUser authenticate(String name, String password) {
        StandinUser user = get(name);
        return user != null && user.isActive() && user.getPassword().equals(password) ? user : null;
    }

    public synchronized void addGroup(String group) {
        groups.add(group);
    }

    public synchronized Set<String> groups() {
        return new TreeSet<>(groups);
    }

    public synchronized void addToGroup(StandinUser user, String group) {
        groups.add(group);
        user.getGroups().add(group);
    }

    public List<StandinUser> membersOf(String group) {
        return all().stream().filter(u -> u.getGroups().contains(group)).collect(Collectors.toList());
    }
}
