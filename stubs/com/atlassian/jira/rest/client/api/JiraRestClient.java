// Stand-in for the host's REST client (com.atlassian.jira.rest.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.rest.client.api;

import java.net.URI;

public class JiraRestClient
{
    private final URI serverUri;

    public JiraRestClient(URI serverUri)
    {
        this.serverUri = serverUri;
    }

    public IssueRestClient getIssueClient()
    {
        return new IssueRestClient(serverUri);
    }
}
