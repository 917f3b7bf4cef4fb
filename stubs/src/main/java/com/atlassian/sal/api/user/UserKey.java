/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.sal.api.user;

import java.io.Serializable;

/** A user's key (the stand-in host keeps it equal to the lower-case user name). */
public final class UserKey implements Serializable {
    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public String toString() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && java.util.Objects.equals(userKey, ((UserKey) o).userKey);
    }

    @Override
    public int hashCode() {
        return userKey == null ? 0 : userKey.hashCode();
    }
}
