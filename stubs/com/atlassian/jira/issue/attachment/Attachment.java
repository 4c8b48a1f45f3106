// Stand-in for the host's API (com.atlassian.jira.*), which the host hands to plug-ins and which is
// not available here: only the members that this project calls.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.IssueManager;

import org.ofbiz.core.entity.GenericValue;

/**
 * An attachment's row: its id, file name and issue id.
 */
public class Attachment
{
    private final GenericValue genericValue;

    /**
     * The issue manager is ignored here; the host's class keeps it.
     */
    public Attachment(IssueManager issueManager, GenericValue genericValue)
    {
        this.genericValue = genericValue;
    }

    public Long getId()
    {
        return genericValue.getLong("id");
    }

    public String getFilename()
    {
        return genericValue.getString("filename");
    }

    public Long getIssueId()
    {
        return genericValue.getLong("issue");
    }
}
