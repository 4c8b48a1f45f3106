// Stand-in for the host's REST client (com.atlassian.jira.rest.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;
import java.util.List;

/**
 * Read from the host stand-in's JSON for an issue.
 */
public class Issue
{
    private URI attachmentsUri;
    private List<Attachment> attachments;

    public Iterable<Attachment> getAttachments()
    {
        return attachments;
    }

    public URI getAttachmentsUri()
    {
        return attachmentsUri;
    }
}
