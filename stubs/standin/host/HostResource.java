// Stand-in for the issue-tracker host's own REST API and test kit, which can't be had here: the
// plain endpoints through which projects, issues, attachments and site-wide flags get in and out.
package standin.host;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.ofbiz.core.entity.GenericValue;

import standin.blobstore.DirectoryBlobStore;

@Path("standin")
public class HostResource
{
    /**
     * While one of these flags is set, attachments are read from the blob store.
     */
    private static final String[] REMOTE_FLAGS = {"com.atlassian.jira.REMOTE_ATTACHMENTS_ONLY", "com.atlassian.jira.REMOTE_ATTACHMENTS_PRIMARY"};

    private final Host host;
    private final DirectoryBlobStore blobStore;

    public HostResource(Host host, DirectoryBlobStore blobStore)
    {
        this.host = host;
        this.blobStore = blobStore;
    }

    /**
     * Creates a project; the name and lead are accepted and not kept. Answers the project's id.
     */
    @POST
    @Path("project")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addProject(@FormParam("name") String name, @FormParam("key") String key, @FormParam("lead") String lead)
    {
        Long id = host.addProject(key);
        return id == null ? Response.status(Response.Status.BAD_REQUEST).entity("Project " + key + " exists").build() : Response.ok(id.toString()).build();
    }

    @DELETE
    @Path("project/{key}")
    public Response deleteProject(@PathParam("key") String key) throws IOException
    {
        return Response.status(host.deleteProject(key) ? Response.Status.NO_CONTENT : Response.Status.NOT_FOUND).build();
    }

    /**
     * Creates an issue in a project and answers its key.
     */
    @POST
    @Path("issue")
    @Produces(MediaType.TEXT_PLAIN)
    public Response createIssue(@FormParam("projectId") long projectId, @FormParam("summary") String summary)
    {
        String key = host.createIssue(projectId, summary);
        return key == null ? Response.status(Response.Status.NOT_FOUND).build() : Response.ok(key).build();
    }

    /**
     * The issue's key, the URI that adds attachments to it, and each attachment's file name and
     * content URI.
     */
    @GET
    @Path("issue/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response issue(@PathParam("key") String key, @Context UriInfo uriInfo)
    {
        Host.IssueRecord issue = host.issue(key);
        if (issue == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();
        for (GenericValue attachment : host.attachmentsOf(issue.getId()))
        {
            attachments.add(ImmutableMap.<String, Object>of("filename", attachment.getString("filename"),
                    "contentUri", uri(uriInfo, "attachment/" + attachment.getLong("id"))));
        }
        return Response.ok(ImmutableMap.of("key", key, "attachmentsUri", uri(uriInfo, "issue/" + key + "/attachments"),
                "attachments", attachments)).build();
    }

    /**
     * Adds the request's body as an attachment of the issue, and answers its id.
     */
    @POST
    @Path("issue/{key}/attachments")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addAttachment(@PathParam("key") String key, @QueryParam("filename") String filename, InputStream content) throws IOException
    {
        Host.IssueRecord issue = host.issue(key);
        if (issue == null || filename == null)
        {
            return Response.status(issue == null ? Response.Status.NOT_FOUND : Response.Status.BAD_REQUEST).build();
        }
        return Response.status(Response.Status.CREATED).entity(String.valueOf(host.addAttachment(issue, filename, content))).build();
    }

    /**
     * An attachment's content: from the blob store while a remote flag is set, else from its file.
     */
    @GET
    @Path("attachment/{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response attachment(@PathParam("id") long id) throws IOException
    {
        GenericValue attachment = host.attachment(id);
        if (attachment == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        File content = host.file(attachment);
        for (String flag : REMOTE_FLAGS)
        {
            if (host.isFlagSet(flag))
            {
                content = blobStore.file(String.valueOf(id));
            }
        }
        return content.isFile() ? Response.ok(content).build() : Response.status(Response.Status.NOT_FOUND).build();
    }

    @PUT
    @Path("flag/{name}")
    public void setFlag(@PathParam("name") String name)
    {
        host.setFlag(name, true);
    }

    @DELETE
    @Path("flag/{name}")
    public void clearFlag(@PathParam("name") String name)
    {
        host.setFlag(name, false);
    }

    @GET
    @Path("flag/{name}")
    @Produces(MediaType.TEXT_PLAIN)
    public String isFlagSet(@PathParam("name") String name)
    {
        return String.valueOf(host.isFlagSet(name));
    }

    private static String uri(UriInfo uriInfo, String path)
    {
        return UriBuilder.fromUri(uriInfo.getBaseUri()).path("standin").path(path).build().toString();
    }
}
