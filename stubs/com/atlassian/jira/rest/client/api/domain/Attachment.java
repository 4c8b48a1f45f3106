// Stand-in for the host's REST client (com.atlassian.jira.rest.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class Attachment
{
    private String filename;
    private URI contentUri;

    public String getFilename()
    {
        return filename;
    }

    public URI getContentUri()
    {
        return contentUri;
    }
}
