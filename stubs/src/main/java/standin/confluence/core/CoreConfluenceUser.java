/* Stand-in wiki host (not the real wiki server): a wiki user, read from the host's user store. */
package standin.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import standin.common.StandinUser;

public class CoreConfluenceUser implements ConfluenceUser {
    private final StandinUser user;

    public CoreConfluenceUser(StandinUser user) {
        this.user = user;
    }

    /** The wiki view of a host user; null for null. */
    public static ConfluenceUser of(StandinUser user) {
        return user == null ? null : new CoreConfluenceUser(user);
    }

    @Override
    public UserKey getKey() {
        return new UserKey(user.getKey());
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getFullName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmail() {
        return user.getEmail();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoreConfluenceUser && user.getKey().equals(((CoreConfluenceUser) o).user.getKey());
    }

    @Override
    public int hashCode() {
        return user.getKey().hashCode();
    }

    @Override
    public String toString() {
        return user.getName();
    }
}
