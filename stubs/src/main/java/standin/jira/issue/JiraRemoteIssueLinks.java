/* Stand-in tracker host (not the real product): links from issues to outside URLs, kept in memory. */
package standin.jira.issue;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;
import standin.jira.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@Component
public class JiraRemoteIssueLinks implements RemoteIssueLinkService {
    private final List<RemoteIssueLink> links = new ArrayList<>();
    private final JiraIssues issues;

    public JiraRemoteIssueLinks(JiraIssues issues) {
        this.issues = issues;
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink link) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        // The user is ignored here, whereas the real service also checks that the user may link
        // the issue.
        if (link.getIssueId() == null || issues.getIssueObject(link.getIssueId()) == null) {
            errors.addError("issueId", "No issue with the id " + link.getIssueId());
        }
        if (link.getTitle() == null || link.getTitle().isEmpty()) {
            errors.addError("title", "You must specify a title.");
        }
        if (link.getUrl() == null || link.getUrl().isEmpty()) {
            errors.addError("url", "You must specify a URL.");
        }
        return new CreateValidationResult(errors, link);
    }

    @Override
    public synchronized RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult result) {
        RemoteIssueLink link = result.getRemoteIssueLink();
        RemoteIssueLink stored = new RemoteIssueLink(10000L + links.size(), link.getIssueId(), link.getTitle(), link.getUrl());
        links.add(stored);
        return new RemoteIssueLinkResult(stored);
    }

    public synchronized List<RemoteIssueLink> of(Long issueId) {
        return links.stream().filter(l -> l.getIssueId().equals(issueId)).collect(Collectors.toList());
    }
}
