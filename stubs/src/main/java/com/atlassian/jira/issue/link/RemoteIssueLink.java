/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue.link;

/** A link from an issue to an outside URL; made by {@link RemoteIssueLinkBuilder}. */
public final class RemoteIssueLink {
    private final Long id;
    private final Long issueId;
    private final String title;
    private final String url;

    public RemoteIssueLink(Long id, Long issueId, String title, String url) {
        this.id = id;
        this.issueId = issueId;
        this.title = title;
        this.url = url;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
