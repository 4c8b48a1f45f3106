/*
 * Integration tests for the blobstore migration REST resource on a running Jira instance. Before
 * each test, setup builds a fresh TEST project holding one issue. A test uploads attachments
 * through the Jira REST client, then POSTs to the migration resource. It reads the new migration
 * id from the Location header, polls the status URI until the state is no longer RUNNING, and
 * asserts on the MigrationResult. The single-attachment test also switches storage mode and reads
 * the file back, to check that the migrated copy can be served.
 */
package it.io.atlassian.blobstore.migration;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.domain.Attachment;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.log.FuncTestLogger;
import com.atlassian.jira.testkit.client.log.FuncTestLoggerImpl;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.util.concurrent.Promise;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import io.atlassian.blobstore.migration.rest.MigrationResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.RestClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import static com.atlassian.fugue.Option.some;
import static com.google.common.base.Charsets.UTF_8;
import static io.atlassian.blobstore.migration.BlobstoreFeatureFlagHelpers.Mode.FS_ONLY;
import static io.atlassian.blobstore.migration.BlobstoreFeatureFlagHelpers.Mode.REMOTE_ONLY;
import static io.atlassian.blobstore.migration.BlobstoreFeatureFlagHelpers.setMode;
import static io.atlassian.blobstore.migration.BlobstoreFeatureFlagHelpers.withMode;
import static io.atlassian.blobstore.migration.TestHelpers.GsonWithJodaTimeSupport;
import static org.junit.Assert.assertEquals;

public class MigrationResourceTest {
    /**
     * Path appended to the instance base URL; migration ids are appended below it to form each
     * status URI.
     */
    private static final String MIGRATION_RESOURCE_PATH = "/rest/blobstore/migration/1.0/";
    /**
     * 10 * 60 * 1000 = 600000 ms is both the JUnit test timeout and the polling deadline. Because
     * attachment uploads run inside the test first, the JUnit timeout can fire before the polling
     * loop raises its own TimeoutException.
     */
    private static final int MIGRATION_TIMEOUT_MS = 10 * 60 * 1000;
    private static final int MIGRATION_COMPLETION_POLL_INTERVAL_MS = 1000;
    private static final int ATTACHMENT_COUNT = 20;
    /**
     * With ATTACHMENT_COUNT, the bulk tests upload 20 × 1,000,000 bytes, about 20 MB of random
     * data.
     */
    private static final int LARGE_ATTACHMENT_SIZE_BYTES = 1000000;
    private static final FuncTestLogger log = new FuncTestLoggerImpl();
    /**
     * Deserializes the JSON bodies returned by the status URI into MigrationResult.
     */
    private Gson gson = GsonWithJodaTimeSupport().create();
    /**
     * Wink client shared by the submission and polling calls; no credentials are set on it here.
     */
    private RestClient restClient = new RestClient();
    private JIRAEnvironmentData environmentData;
    private URI migrationResourceUri;
    private String issueKey;
    private Backdoor backdoor;

    @Before
    public void setup() {
        environmentData = new TestKitLocalEnvironmentData();
        backdoor = new Backdoor(environmentData);
        migrationResourceUri = UriBuilder.fromUri(environmentData.getBaseUrl().toString()).path(MIGRATION_RESOURCE_PATH).build();

        // create a new TEST project with an issue
        long timestamp = System.currentTimeMillis();
        // Any exception from the delete is swallowed, so a missing project does not stop setup.
        try {
            backdoor.project().deleteProject("TEST");
        } catch (Exception e) {
            // no project found
        }
        // The timestamp keeps the project name unique across runs, while the key stays TEST so the
        // delete above can find it next time.
        long projectId = backdoor.project().addProject("Test project " + timestamp, "TEST", "admin");
        // Every test attaches files to this issue.
        issueKey = backdoor.issues().createIssue(projectId, "Test issue, will get an attachment ").key();
    }

    /**
     * Filenames combine the current milliseconds with the loop index, so names stay distinct even
     * within one millisecond.
     */
    private void addAttachments(String issueKey, int numAttachments, int attachmentLength) {
        for (int ii=0; ii < numAttachments; ii++) {
            byte[] data = new byte[attachmentLength];
            // Random bytes make each attachment's content different from the others.
            new Random().nextBytes(data);
            addAttachment(issueKey, "attachment-filename-" + System.currentTimeMillis() + "-" + ii + ".txt", data);
        }
    }

    @Test(timeout=MIGRATION_TIMEOUT_MS)
    public void testShouldSucceedMigration() throws Exception {
        addAttachments(issueKey, ATTACHMENT_COUNT, LARGE_ATTACHMENT_SIZE_BYTES);
        String id = submitMigration(Option.<String>none());
        MigrationResult status = waitForMigrationToCompleteAndGetStatus(id);
        assertEquals("Expected success, got: " + status, status.getState(), MigrationResult.MigrationState.SUCCESS);
        assertEquals("Expected all " + ATTACHMENT_COUNT + " attachments to be successfully migrated, got: " + status, ATTACHMENT_COUNT, status.getSuccessCount());
    }

    @Test(timeout=MIGRATION_TIMEOUT_MS)
    public void testShouldSucceedMigrationWithCustomConfig() throws Exception {
        addAttachments(issueKey, ATTACHMENT_COUNT, LARGE_ATTACHMENT_SIZE_BYTES);
        // The config string is posted verbatim as the request body, with an application/json
        // content type.
        String id = submitMigration(some("{ forceUpload: true }"));
        MigrationResult status = waitForMigrationToCompleteAndGetStatus(id);
        assertEquals("Expected success, got: " + status, status.getState(), MigrationResult.MigrationState.SUCCESS);
        assertEquals("Expected all " + ATTACHMENT_COUNT + " attachments to be successfully migrated, got: " + status, ATTACHMENT_COUNT, status.getSuccessCount());
    }

    @Category(OnDemandAcceptanceTest.class)
    @Test(timeout=MIGRATION_TIMEOUT_MS)
    public void testShouldSuccessfullyMigrateSingleAttachment() throws Exception {
        // FS_ONLY makes the upload land in filesystem storage before migration. withMode puts the
        // earlier mode back afterwards, including after the REMOTE_ONLY switch below.
        withMode(backdoor, FS_ONLY, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String filename = "single-attachment-migration";
                String expectedAttachmentContent = "Attachment created at: " + System.currentTimeMillis();
                addAttachment(issueKey, filename, expectedAttachmentContent.getBytes(UTF_8));
                String id = submitMigration(Option.<String>none());
                MigrationResult status = waitForMigrationToCompleteAndGetStatus(id);
                assertEquals("Expected success, got: " + status, status.getState(), MigrationResult.MigrationState.SUCCESS);

                // With filesystem storage turned off, the read below must be served from the
                // migrated remote copy.
                setMode(backdoor, REMOTE_ONLY);
                String attachmentContent = getAttachment(issueKey, filename);
                assertEquals(expectedAttachmentContent, attachmentContent);

                return null;
            }
        });
    }

    /**
     * Fetches the issue and picks the first attachment whose filename matches exactly; Guava's
     * Iterables.find throws NoSuchElementException if none does. It then downloads that
     * attachment's content. claim blocks until the promise chain completes, and the stream is
     * decoded as UTF-8 and always closed.
     */
    private String getAttachment(final String issueKey, final String filename) throws Exception {
        final IssueRestClient client = getIssueClient();
        InputStream attachmentContent = client.getIssue(issueKey)
                .flatMap(new Function<Issue, Promise<InputStream>>() {
                    @Override
                    public Promise<InputStream> apply(Issue issue) {
                        Attachment attachment = Iterables.find(issue.getAttachments(), new Predicate<Attachment>() {
                            @Override
                            public boolean apply(Attachment attachment) {
                                return filename.equals(attachment.getFilename());
                            }
                        });
                        return client.getAttachment(attachment.getContentUri());
                    }
                })
                .claim();
        try {
            return IOUtils.toString(attachmentContent, UTF_8.name());
        } finally {
            attachmentContent.close();
        }
    }

    /**
     * Builds an issue client for the instance base URL using admin/admin basic authentication; a
     * malformed base URL becomes an IllegalStateException.
     */
    private IssueRestClient getIssueClient() {
        final URI baseUri;
        try {
            baseUri = environmentData.getBaseUrl().toURI();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new AsynchronousJiraRestClientFactory().createWithBasicHttpAuthentication(baseUri, "admin", "admin").getIssueClient();
    }

    /**
     * Uploads one attachment through the REST client. claim blocks until the upload finishes, so a
     * migration submitted afterwards includes this file.
     */
    private void addAttachment(String issueKey, final String filename, final byte[] content) {
        final URI baseUri;
        try {
            baseUri = environmentData.getBaseUrl().toURI();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        final IssueRestClient client = new AsynchronousJiraRestClientFactory().createWithBasicHttpAuthentication(baseUri, "admin", "admin").getIssueClient();
        
        log.log(String.format("Starting upload of attachment %s (%s bytes)", filename, content.length));
        client.getIssue(issueKey)
                .flatMap(new Function<Issue, Promise<Void>>() {
                    @Override
                    public Promise<Void> apply(Issue issue) {
                        return client.addAttachment(issue.getAttachmentsUri(), new ByteArrayInputStream(content), filename);
                    }
                })
                .claim();
        log.log(String.format("Added attachment %s (%s bytes)", filename, content.length));
    }

    /**
     * With no config, fold sends a POST with an empty body; with a config, the string is sent as a
     * JSON body. The id is the text after the last slash of the first Location header. For
     * example, a header ending in ".../migration/1.0/42" yields "42". A missing or empty header
     * raises a RuntimeException carrying the status and body.
     */
    private String submitMigration(Option<String> config) {
        ClientResponse response = config.fold(
                new Supplier<ClientResponse>() {
                    @Override
                    public ClientResponse get() {
                        return restClient.resource(migrationResourceUri).post("");
                    }
                },
                new Function<String, ClientResponse>() {
                    @Override
                    public ClientResponse apply(String config) {
                        return restClient.resource(migrationResourceUri).contentType("application/json").post(config);
                    }
                });
        List<String> locationHeaders = response.getHeaders().get("location");
        if (locationHeaders == null || locationHeaders.isEmpty()) {
            throw new RuntimeException(
                    "The migration submission response did not include an ID for the new migration. " +
                            "Status: " + response.getStatusCode() + " " +
                            "Body: " + response.getEntity(String.class)
            );
        }
        String newMigrationId = StringUtils.substringAfterLast(locationHeaders.get(0), "/");
        return newMigrationId;
    }

    /**
     * Polls once per second for up to 600000 ms, which is at most about 600 status requests.
     */
    private MigrationResult waitForMigrationToCompleteAndGetStatus(String id) throws InterruptedException, TimeoutException {
        return waitForMigrationToComplete(id, MIGRATION_TIMEOUT_MS, MIGRATION_COMPLETION_POLL_INTERVAL_MS);
    }

    /**
     * Any state other than RUNNING is returned, so failed migrations also reach the callers'
     * assertions. Non-200 responses are not parsed and are simply retried after the sleep.
     */
    private MigrationResult waitForMigrationToComplete(String id, long timeoutMs, long pollIntervalMs) throws InterruptedException, TimeoutException {
        URI uri = UriBuilder.fromUri(migrationResourceUri).path(id).build();
        // This first response is only reported if the loop body never runs, as when timeoutMs is
        // zero or less.
        ClientResponse response = restClient.resource(uri).get();
        long start = System.currentTimeMillis();
        // Keeps the last 200 body, so the timeout message can show the most recent status seen.
        String lastResponseBody = "";
        while (System.currentTimeMillis() < start + timeoutMs) {
            response = restClient.resource(uri).get();
            if (response.getStatusCode() == 200) {
                lastResponseBody = response.getEntity(String.class);
                MigrationResult migrationStatus = gson.fromJson(lastResponseBody, MigrationResult.class);
                log.log(String.format("Migration %s status: %s", id, migrationStatus));
                if (migrationStatus.getState() != MigrationResult.MigrationState.RUNNING) {
                    return migrationStatus;
                }
            }
            Thread.sleep(pollIntervalMs);
        }
        // The message pairs the last response's status code with the last successful body, which
        // may come from different polls.
        throw new TimeoutException("Waited until timeout, but it looks like the migration has still not completed " +
                "according to URI " + uri + ". " +
                "Response: " + response.getStatusCode() + "; body: " + lastResponseBody);
    }

}
