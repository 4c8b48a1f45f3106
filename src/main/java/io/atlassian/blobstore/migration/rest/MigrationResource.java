/*
 * Exposes MigrationManager over REST as JSON. GET lists finished runs, GET active and GET {id}
 * report a single run, POST queues a run and DELETE asks the running one to stop. Lookups that
 * find nothing answer 404 through the ok helper. POST answers 202 before the run starts and names
 * the run by the id that MigrationManager assigns.
 */
package io.atlassian.blobstore.migration.rest;

import com.atlassian.fugue.Option;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.atlassian.blobstore.migration.MigrationManager;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Starts, follows and stops attachment migrations.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class MigrationResource
{
    private final MigrationManager manager;
    private final Gson gson = new Gson();

    public MigrationResource(MigrationManager manager)
    {
        this.manager = manager;
    }

    /**
     * All finished migrations, oldest first.
     */
    @GET
    public Response status()
    {
        return Response.ok(manager.getResults()).build();
    }

    @GET
    @Path("active")
    public Response active()
    {
        return ok(manager.getActiveMigration());
    }

    /**
     * Starts a migration with the settings in the body (lenient JSON), or the default ones when it
     * is empty. The Location header names the new migration.
     */
    @POST
    public Response start(String body, @Context UriInfo uriInfo)
    {
        MigrationConfiguration configuration;
        try
        {
            // For example, {"concurrentUploads": 8} gives 8 upload threads while keeping
            // forceUpload false and an abort trigger of 10.
            configuration = body == null || body.trim().isEmpty() ? new MigrationConfiguration() : gson.fromJson(body, MigrationConfiguration.class);
        }
        catch (JsonParseException e)
        {
            // Malformed JSON answers 400 with the parser's message as plain text, and no run is
            // queued.
            return Response.status(Response.Status.BAD_REQUEST).entity(String.valueOf(e.getMessage())).type(MediaType.TEXT_PLAIN).build();
        }
        String id = manager.submit(configuration).left();
        // The Location is the request path plus the new id, which GET {id} answers; a run replaced
        // before it starts stays 404 there.
        return Response.status(Response.Status.ACCEPTED).location(uriInfo.getAbsolutePathBuilder().path(id).build()).build();
    }

    /**
     * Asks the active migration to stop.
     */
    @DELETE
    public Response stop()
    {
        // A run that is only queued counts as none here, so DELETE cannot cancel a waiting run.
        if (!manager.getActiveMigration().isDefined())
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // 202 because the stop takes effect at the producer's next check, and uploads already
        // submitted still finish.
        manager.stop();
        return Response.status(Response.Status.ACCEPTED).build();
    }

    /**
     * One migration, active or finished.
     */
    @GET
    @Path("{id}")
    public Response migration(@PathParam("id") String id)
    {
        Option<MigrationResult> active = manager.getActiveMigration();
        // The active run is checked first, then the finished runs oldest first.
        if (active.isDefined() && active.get().getId().equals(id))
        {
            return ok(active);
        }
        for (MigrationResult result : manager.getResults())
        {
            if (result.getId().equals(id))
            {
                return ok(Option.some(result));
            }
        }
        return ok(Option.<MigrationResult>none());
    }

    private static Response ok(Option<MigrationResult> result)
    {
        return result.isDefined() ? Response.ok(result.get()).build() : Response.status(Response.Status.NOT_FOUND).build();
    }
}
