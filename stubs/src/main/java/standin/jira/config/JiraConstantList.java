/* Stand-in tracker host (not the real product): issue types or priorities, kept in memory. */
package standin.jira.config;

import java.util.ArrayList;
import java.util.List;

/** Constants in the order they were added (ids from 1); names are unique, ignoring case. */
public abstract class JiraConstantList {
    private final List<JiraConstant> constants = new ArrayList<>();

    /** The constant of the name, added if new. */
    public synchronized JiraConstant add(String name) {
        JiraConstant existing = find(name);
        if (existing != null) {
            return existing;
        }
        JiraConstant c = new JiraConstant(String.valueOf(constants.size() + 1), name);
        constants.add(c);
        return c;
    }

    public synchronized JiraConstant find(String idOrName) {
        return constants.stream().filter(c -> c.getId().equals(idOrName) || c.getName().equalsIgnoreCase(idOrName))
                .findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    protected synchronized <T> List<T> all() {
        return new ArrayList<>((List<T>) (List<?>) constants);
    }
}
