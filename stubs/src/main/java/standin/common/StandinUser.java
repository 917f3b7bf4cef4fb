/* Stand-in host (not the real wiki or tracker server): one user of the host's own user store. */
package standin.common;

import java.util.Set;
import java.util.TreeSet;

public class StandinUser {
    private final String name;
    private String displayName;
    private String email;
    private String password;
    private boolean active = true;
    private final Set<String> groups = new TreeSet<>();

    public StandinUser(String name, String displayName, String email, String password) {
        this.name = name;
        this.displayName = displayName;
        this.email = email;
        this.password = password;
    }

    /** The user key: the host keeps it equal to the lower-case name. */
    public String getKey() {
        return name.toLowerCase();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Set<String> getGroups() {
        return groups;
    }
}
