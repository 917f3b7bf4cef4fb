/* Stand-in tracker host (not the real product): a host user seen through the tracker's user type. */
package standin.jira.user;

import com.atlassian.jira.user.ApplicationUser;
import standin.common.StandinUser;

import java.util.Objects;

public class JiraUser implements ApplicationUser {
    private final StandinUser user;

    public JiraUser(StandinUser user) {
        this.user = user;
    }

    /** The user, or null for no user. */
    public static JiraUser of(StandinUser user) {
        return user == null ? null : new JiraUser(user);
    }

    public StandinUser getUser() {
        return user;
    }

    @Override
    public String getKey() {
        return user.getKey();
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmailAddress() {
        return user.getEmail();
    }

    @Override
    public boolean isActive() {
        return user.isActive();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationUser && Objects.equals(getKey(), ((ApplicationUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Gives only the user name, unlike the tracker's own user class, whose text form also has the
     * key in parentheses.
     */
    @Override
    public String toString() {
        return getName();
    }
}
