/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;

/** Which spaces to list. */
public class SpacesQuery {
    private final List<String> spaceKeys;

    private SpacesQuery(List<String> spaceKeys) {
        this.spaceKeys = spaceKeys;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    /** The keys to list; empty means all spaces. */
    public List<String> getSpaceKeys() {
        return spaceKeys;
    }

    public static class Builder {
        private final List<String> spaceKeys = new ArrayList<>();

        public Builder withSpaceKeys(List<String> keys) {
            spaceKeys.addAll(keys);
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(new ArrayList<>(spaceKeys));
        }
    }
}
