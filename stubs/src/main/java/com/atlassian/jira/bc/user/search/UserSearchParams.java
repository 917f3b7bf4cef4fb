/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.bc.user.search;

public class UserSearchParams {
    private final boolean sorted;
    private final boolean includeActive;
    private final boolean includeInactive;
    private final Integer maxResults;
    private final boolean allowEmptyQuery;

    private UserSearchParams(Builder b) {
        this.sorted = b.sorted;
        this.includeActive = b.includeActive;
        this.includeInactive = b.includeInactive;
        this.maxResults = b.maxResults;
        this.allowEmptyQuery = b.allowEmptyQuery;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isSorted() {
        return sorted;
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public static class Builder {
        private boolean sorted;
        private boolean includeActive = true;
        private boolean includeInactive;
        private Integer maxResults;
        private boolean allowEmptyQuery;

        public Builder sorted(boolean sorted) {
            this.sorted = sorted;
            return this;
        }

        public Builder includeActive(boolean includeActive) {
            this.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder maxResults(Integer maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder allowEmptyQuery(boolean allowEmptyQuery) {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public UserSearchParams build() {
            return new UserSearchParams(this);
        }
    }
}
