// Stand-in for the host's test kit (com.atlassian.jira.testkit.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.testkit.client;

import java.net.URL;

public interface JIRAEnvironmentData
{
    URL getBaseUrl();
}
