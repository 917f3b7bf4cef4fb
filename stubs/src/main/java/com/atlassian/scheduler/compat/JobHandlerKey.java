/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.scheduler.compat;

import java.util.Objects;

public final class JobHandlerKey {
    private final String key;

    private JobHandlerKey(String key) {
        this.key = key;
    }

    public static JobHandlerKey of(String key) {
        return new JobHandlerKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobHandlerKey && Objects.equals(key, ((JobHandlerKey) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
