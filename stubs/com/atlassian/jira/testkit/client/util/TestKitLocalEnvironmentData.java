// Stand-in for the host's test kit (com.atlassian.jira.testkit.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.testkit.client.util;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import java.net.MalformedURLException;
import java.net.URL;

import standin.host.HostStandIn;

/**
 * The host's base URL: the system property host.baseUrl, else the host stand-in's default.
 */
public class TestKitLocalEnvironmentData implements JIRAEnvironmentData
{
    @Override
    public URL getBaseUrl()
    {
        try
        {
            return new URL(System.getProperty("host.baseUrl", HostStandIn.DEFAULT_BASE_URL));
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
