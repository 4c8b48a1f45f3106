// Stand-in for the host's REST client (com.atlassian.jira.rest.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.jira.rest.client.api.JiraRestClient;

import java.net.URI;

/**
 * The host stand-in asks for no credentials, so none are sent.
 */
public class AsynchronousJiraRestClientFactory
{
    public JiraRestClient createWithBasicHttpAuthentication(URI serverUri, String username, String password)
    {
        return new JiraRestClient(serverUri);
    }
}
