/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface RemoteIssueLinkService {
    CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink);

    RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult createValidationResult);

    class CreateValidationResult {
        private final ErrorCollection errorCollection;
        private final RemoteIssueLink remoteIssueLink;

        public CreateValidationResult(ErrorCollection errorCollection, RemoteIssueLink remoteIssueLink) {
            this.errorCollection = errorCollection;
            this.remoteIssueLink = remoteIssueLink;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public RemoteIssueLink getRemoteIssueLink() {
            return remoteIssueLink;
        }
    }

    class RemoteIssueLinkResult {
        private final RemoteIssueLink remoteIssueLink;

        public RemoteIssueLinkResult(RemoteIssueLink remoteIssueLink) {
            this.remoteIssueLink = remoteIssueLink;
        }

        public RemoteIssueLink getRemoteIssueLink() {
            return remoteIssueLink;
        }
    }
}
