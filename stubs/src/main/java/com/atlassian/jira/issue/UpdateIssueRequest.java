/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue;

/** Options of an issue update; the plug-ins use the defaults. */
public final class UpdateIssueRequest {
    private UpdateIssueRequest() {
    }

    public static UpdateIssueRequestBuilder builder() {
        return new UpdateIssueRequestBuilder();
    }

    public static class UpdateIssueRequestBuilder {
        public UpdateIssueRequest build() {
            return new UpdateIssueRequest();
        }
    }
}
