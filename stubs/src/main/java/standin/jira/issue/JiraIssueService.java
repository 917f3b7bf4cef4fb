/* Stand-in tracker host (not the real product): workflow transitions of the tracker's issues. */
package standin.jira.issue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;
import standin.jira.SimpleErrorCollection;
import standin.jira.workflow.JiraWorkflows;

@Component
public class JiraIssueService implements IssueService {
    private final JiraIssues issues;
    private final JiraWorkflows workflows;

    public JiraIssueService(JiraIssues issues, JiraWorkflows workflows) {
        this.issues = issues;
        this.workflows = workflows;
    }

    @Override
    public IssueInputParameters newIssueInputParameters() {
        // An empty body: these parameters carry no field values, and validateTransition never
        // reads them, whereas the real service applies the given values during the transition.
        return new IssueInputParameters() {
        };
    }

    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        MutableIssue issue = issues.getIssueObject(issueId);
        // Only the user, the issue and the action's start status are checked, whereas the real
        // service also runs the workflow's conditions and validators.
        if (user == null) {
            errors.addErrorMessage("You must be logged in to transition an issue.");
        } else if (issue == null) {
            errors.addErrorMessage("The issue no longer exists.");
        } else if (workflows.action(issue.getStatus(), actionId) == null) {
            errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId
                    + ") that is not valid for the current state of this issue (" + issue.getKey() + ").");
        }
        return new TransitionValidationResult(issue, errors, actionId);
    }

    @Override
    public IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult) {
        if (!transitionResult.isValid()) {
            return new IssueResult(transitionResult.getIssue(), transitionResult.getErrorCollection());
        }
        JiraIssue issue = issues.transition(transitionResult.getIssue().getId(), transitionResult.getActionId());
        if (issue == null) {
            return new IssueResult(transitionResult.getIssue(),
                    new SimpleErrorCollection().addErrorMessage("The workflow operation is no longer valid for this issue."));
        }
        return new IssueResult(issue, new SimpleErrorCollection());
    }
}
