/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueService {
    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters);

    IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

    IssueInputParameters newIssueInputParameters();

    class ServiceResult {
        private final ErrorCollection errorCollection;

        public ServiceResult(ErrorCollection errorCollection) {
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }

    class IssueResult extends ServiceResult {
        private final MutableIssue issue;

        public IssueResult(MutableIssue issue, ErrorCollection errorCollection) {
            super(errorCollection);
            this.issue = issue;
        }

        public MutableIssue getIssue() {
            return issue;
        }
    }

    class TransitionValidationResult extends IssueResult {
        private final int actionId;

        public TransitionValidationResult(MutableIssue issue, ErrorCollection errorCollection, int actionId) {
            super(issue, errorCollection);
            this.actionId = actionId;
        }

        public int getActionId() {
            return actionId;
        }
    }
}
