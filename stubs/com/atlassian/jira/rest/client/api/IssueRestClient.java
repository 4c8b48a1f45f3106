// Stand-in for the host's REST client (com.atlassian.jira.rest.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

import standin.client.Http;

/**
 * Each call is made when asked, and answers a completed promise.
 */
public class IssueRestClient
{
    private final String standInUrl;

    public IssueRestClient(URI serverUri)
    {
        this.standInUrl = Http.standInUrl(serverUri.toString());
    }

    public Promise<Issue> getIssue(String key)
    {
        try
        {
            return Promises.promise(new Gson().fromJson(new String(Http.call("GET", standInUrl + "issue/" + key, null, null), "UTF-8"), Issue.class));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Promise<Void> addAttachment(URI attachmentsUri, InputStream content, String filename)
    {
        try
        {
            Http.call("POST", attachmentsUri + "?filename=" + URLEncoder.encode(filename, "UTF-8"), "application/octet-stream", IOUtils.toByteArray(content));
            return Promises.promise(null);
        }
        catch (IOException e)
        {
            // An I/O failure throws here at once; the host's async client fails the returned
            // promise instead.
            throw new IllegalStateException(e);
        }
    }

    public Promise<InputStream> getAttachment(URI contentUri)
    {
        return Promises.<InputStream>promise(new ByteArrayInputStream(Http.call("GET", contentUri.toString(), null, null)));
    }
}
