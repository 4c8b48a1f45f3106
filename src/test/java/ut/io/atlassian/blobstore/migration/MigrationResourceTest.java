/*
 * Tests the REST methods of MigrationResource against a mocked MigrationManager and UriInfo. It
 * checks the HTTP status each method returns and the configuration that start passes to submit.
 * submit is stubbed to return a fixed ID with a mocked future that never completes. The URI
 * builder is a real Jersey builder, so the resource can build a Location header from it.
 */
package ut.io.atlassian.blobstore.migration;

import com.atlassian.fugue.Option;
import com.atlassian.fugue.Pair;
import com.google.common.util.concurrent.ListenableFuture;
import com.sun.jersey.api.uri.UriBuilderImpl;

import io.atlassian.blobstore.migration.MigrationManager;
import io.atlassian.blobstore.migration.rest.MigrationConfiguration;
import io.atlassian.blobstore.migration.rest.MigrationResource;
import io.atlassian.blobstore.migration.rest.MigrationResult;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatcher;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.isA;
import static org.mockito.Matchers.refEq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class MigrationResourceTest
{
    /**
     * Returned by every stubbed submit call; the Location header test looks for this value.
     */
    private String id = "migration-id";
    @Mock private MigrationManager attachmentMigrationManager;
    @Mock private MigrationResult result;
    @Mock private UriInfo uriInfo;
    @Mock ListenableFuture<MigrationResult> futureResult;
    @InjectMocks private MigrationResource migrationResource;

    @Before
    public void wireUpMocks () {
        // Any configuration submitted receives the fixed ID and the mock future.
        when(attachmentMigrationManager.submit(isA(MigrationConfiguration.class))).thenReturn(new Pair(id, futureResult));
        // A real, empty UriBuilderImpl lets the resource actually build the Location URI from the
        // absolute path.
        when(uriInfo.getAbsolutePathBuilder()).thenReturn(new UriBuilderImpl());
    }

    @Test
    public void getStatusShouldReturnOK () throws Exception {
        Response response = migrationResource.status();
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
    }

    @Test
    public void getActiveShouldReturnActiveMigrationIfThereIsOne () throws Exception {
        when(attachmentMigrationManager.getActiveMigration()).thenReturn(Option.some(result));
        Response response = migrationResource.active();
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus());
    }

    @Test
    public void getActiveShouldReturnNotFoundIfThereIsNoActiveMigration () throws Exception {
        when(attachmentMigrationManager.getActiveMigration()).thenReturn(Option.<MigrationResult>none());
        Response response = migrationResource.active();
        assertEquals(Response.Status.NOT_FOUND.getStatusCode(), response.getStatus());
    }

    @Test
    public void startShouldFallBackToDefaultConfig () throws Exception {
        // An empty body must produce the default configuration; refEq compares it field by field
        // by reflection against a freshly built default.
        Response response = migrationResource.start("", uriInfo);

        MigrationConfiguration defaultConfiguration = new MigrationConfiguration();
        verify(attachmentMigrationManager).submit(refEq(defaultConfiguration));

        assertEquals(Response.Status.ACCEPTED.getStatusCode(), response.getStatus());
    }

    @Test
    public void startShouldRejectBadCustomConfig () throws Exception {
        // A body that cannot be parsed as a configuration yields 400 and no accepted job.
        Response response = migrationResource.start("invalid json", uriInfo);
        assertEquals(Response.Status.BAD_REQUEST.getStatusCode(), response.getStatus());
    }

    @Test
    public void startShouldAcceptCustomConfig () throws Exception {
        // The unquoted key is accepted; the matcher then checks that forceUpload is set while
        // concurrentUploads keeps its default, showing that unspecified fields fall back to
        // defaults.
        Response response = migrationResource.start("{ forceUpload: true }", uriInfo);
        assertEquals(Response.Status.ACCEPTED.getStatusCode(), response.getStatus());
        //noinspection unchecked
        verify(attachmentMigrationManager).submit(argThat(new ArgumentMatcher<MigrationConfiguration>() {
            public boolean matches (Object argument) {
                MigrationConfiguration config = (MigrationConfiguration)argument;
                return config.isForceUpload() && config.getConcurrentUploads() == new MigrationConfiguration().getConcurrentUploads();
            }
        }));
    }

    @Test
    public void startShouldPutMigrationIdInLocationHeader () throws Exception {
        Response response = migrationResource.start("", uriInfo);
        // The first value under the "location" metadata key must contain the job ID returned by
        // submit.
        String locationHeaderValue = response.getMetadata().getFirst("location").toString();
        assertThat(locationHeaderValue, containsString(id));
    }

    @Test
    public void stopShouldReturnAcceptedIfAMigrationIsActive () throws Exception {
        // stop decides between 202 and 404 from getActiveMigration alone; here an active result is
        // present.
        when(attachmentMigrationManager.getActiveMigration()).thenReturn(Option.some(result));
        Response response = migrationResource.stop();
        assertEquals(Response.Status.ACCEPTED.getStatusCode(), response.getStatus());
    }

    @Test
    public void stopShouldReturnNotFoundIfNoMigrationIsActive () throws Exception {
        when(attachmentMigrationManager.getActiveMigration()).thenReturn(Option.<MigrationResult>none());
        Response response = migrationResource.stop();
        assertEquals(Response.Status.NOT_FOUND.getStatusCode(), response.getStatus());
    }
}
