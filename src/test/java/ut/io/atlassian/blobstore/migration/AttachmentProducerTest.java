/*
 * Checks that AttachmentProducer counts per-attachment results, publishes failure events and
 * aborts when told to or when failures pile up. Each test first writes real empty files under a
 * temporary attachment root and stubs the issue, project and bulk-attachment lookups to match
 * them. It then stubs the consumer's submit to return a canned pass, fail or skip, or to block on
 * a latch. Last, runAndGetStats starts the producer and the test checks the returned stats. The
 * abort-during-run test runs the producer on a worker thread and uses a PhasedLatch to abort while
 * the producer sits inside submit.
 */
package ut.io.atlassian.blobstore.migration;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.BulkAttachmentOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.collect.CollectionEnclosedIterable;
import com.atlassian.util.concurrent.PhasedLatch;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.atlassian.blobstore.client.api.PutResult;
import io.atlassian.blobstore.migration.ActiveMigrationStats;
import io.atlassian.blobstore.migration.AttachmentConsumer;
import io.atlassian.blobstore.migration.AttachmentInfo;
import io.atlassian.blobstore.migration.AttachmentProducer;
import io.atlassian.blobstore.migration.SingleAttachmentMigrationResult;
import io.atlassian.blobstore.migration.events.SingleAttachmentMigrationFailedEvent;
import io.atlassian.blobstore.migration.exceptions.AbortMigrationException;
import io.atlassian.blobstore.migration.rest.MigrationConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatcher;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.ofbiz.core.entity.GenericValue;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class AttachmentProducerTest {

    /**
     * Caps each latch wait so that a phase which never arrives cannot hang the build.
     */
    private static final long TIMEOUT_SECONDS = 20;
    /**
     * Comes from a default MigrationConfiguration, the same kind runAndGetStats passes to
     * ActiveMigrationStats, so the threshold tests follow whatever the default is.
     */
    private static final int DEFAULT_FAILURE_COUNT_ABORT_TRIGGER = new MigrationConfiguration().getFailureCountAbortTrigger();

    @Mock
    private AttachmentManager attachmentManager;

    @Mock
    private IssueManager issueManager;

    @Mock
    private EventPublisher eventPublisher;

    @Mock
    private AttachmentConsumer consumer;

    @Mock
    private AttachmentPathManager attachmentPathManager;

    @Mock
    private BulkAttachmentOperations bulkAttachmentOperations;

    @Rule
    public TemporaryFolder tmpDir = new TemporaryFolder();

    @Rule
    public ExpectedException exception = ExpectedException.none();

    /**
     * Built by Mockito from the mock fields above and shared by every helper, including the worker
     * thread in the abort-during-run test.
     */
    @InjectMocks
    private AttachmentProducer sut;

    @Before
    public void wireUpMocks() throws IOException {
        // Roots attachment storage in the temporary folder, where setupMockIssueWithAttachments
        // creates files in a project/issue/attachment-id layout.
        when(attachmentPathManager.getAttachmentPath()).thenReturn(tmpDir.getRoot().getAbsolutePath());
    }

    @Test
    public void shouldAccumulateSuccessfulResults() throws Exception {
        setupMockIssueWithAttachment();
        setupPassingConsumer();

        ActiveMigrationStats stats = runAndGetStats();

        assertEquals(1, stats.getSuccessCount());
        assertEquals(0, stats.getFailureCount());
        assertEquals(0, stats.getSkippedCount());
    }

    @Test
    public void shouldAccumulateFailedResults() throws Exception {
        setupMockIssueWithAttachment();
        setupFailingConsumer();

        ActiveMigrationStats stats = runAndGetStats();

        assertEquals(0, stats.getSuccessCount());
        assertEquals(1, stats.getFailureCount());
        assertEquals(0, stats.getSkippedCount());
    }

    @Test
    public void shouldAccumulateSkippedResults() throws Exception {
        setupMockIssueWithAttachment();
        setupSkippingConsumer();

        ActiveMigrationStats stats = runAndGetStats();

        assertEquals(0, stats.getSuccessCount());
        assertEquals(0, stats.getFailureCount());
        assertEquals(1, stats.getSkippedCount());
    }

    @Test
    public void shouldFireAnalyticsEventOnIndividualFailures() throws Exception {
        setupMockIssueWithAttachment();
        setupFailingConsumer();

        runAndGetStats();

        // The expected text is the failure message built into setupFailingConsumer's canned
        // result.
        verify(eventPublisher, times(1)).publish(isMigrationFailedEventWithMessageContaining("Failure forced from test."));
    }

    @Test
    public void shouldAbortIfNumberOfFailuresHitsTrigger() throws Exception {
        // One more failing attachment than the trigger, so the failure count is sure to reach the
        // threshold during the run.
        setupMockIssueWithAttachments("TEST-1", DEFAULT_FAILURE_COUNT_ABORT_TRIGGER + 1);
        setupFailingConsumer();

        exception.expect(AbortMigrationException.class);
        exception.expectMessage(containsString("Failure count"));

        runAndGetStats();
    }

    @Test
    public void shouldNotAbortIfNumberOfFailuresBelowTrigger() throws Exception {
        // One below the trigger: every attachment fails, yet the count never reaches the
        // threshold, so all of them are recorded.
        setupMockIssueWithAttachments("TEST-1", DEFAULT_FAILURE_COUNT_ABORT_TRIGGER - 1);
        setupFailingConsumer();

        ActiveMigrationStats stats = runAndGetStats();

        assertEquals(DEFAULT_FAILURE_COUNT_ABORT_TRIGGER - 1, stats.getFailureCount());
    }

    @Test
    public void shouldNotAbortIfAbortSwitchIsFlippedBeforeRun() throws Exception {
        setupMockIssueWithAttachment();
        setupPassingConsumer();

        // Aborting before start must not carry over into the run, and the single attachment still
        // passes.
        sut.abort("Aborting before running the migration, should have no effect.");

        ActiveMigrationStats stats = runAndGetStats();
        assertEquals(1, stats.getSuccessCount());
    }

    @Test
    public void shouldAbortIfAbortSwitchIsFlipped() throws Exception {
        // Five attachments, so the producer still has work left after the first blocked submit
        // when the abort arrives.
        setupMockIssueWithAttachments("TEST-1", 5L);

        // Phase 0 will represent the producer setting this up and then blocking on the input consumer.
        // Phase 1 will represent the mock input consumer responding.
        PhasedLatch latch = new PhasedLatch();
        setupBlockingConsumer(latch);

        // A single worker thread runs the migration so the test thread stays free to abort while
        // the producer is blocked in the consumer.
        ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        Promise<ActiveMigrationStats> futureResult = Promises.forListenableFuture(executorService.submit(new Callable<ActiveMigrationStats>() {
            @Override
            public ActiveMigrationStats call() throws Exception {
                return runAndGetStats();
            }
        }));
        // Lets the submitted run finish, then ends the worker thread.
        executorService.shutdown();

        // Returns once the consumer's answer calls release, which proves the producer is inside
        // submit.
        latch.awaitPhase(0, TIMEOUT_SECONDS, TimeUnit.SECONDS);

        String reason = "Aborting during run, should interrupt migration.";
        // The abort lands while the producer is blocked, before it gets the result for the first
        // attachment.
        sut.abort(reason);

        // Second release lets the blocked answer return its pass result, so the producer carries
        // on and should see the abort flag.
        latch.release();

        // Set before claim because the rule only checks exceptions thrown after this point in the
        // test method.
        exception.expect(AbortMigrationException.class);
        exception.expectMessage(containsString(reason));

        // Blocks until the background run ends and rethrows its failure on this thread, where the
        // ExpectedException rule can match it.
        futureResult.claim();
    }

    private void setupPassingConsumer() {
        // Every submit gets the same completed promise; its AttachmentInfo is empty and not tied
        // to the attachment that was actually submitted.
        when(consumer.submit(isA(AttachmentInfo.class))).thenReturn(
                Promises.promise(SingleAttachmentMigrationResult.pass(new AttachmentInfo("", new File("")), PutResult.created("hash")))
        );
    }

    private void setupFailingConsumer() {
        when(consumer.submit(isA(AttachmentInfo.class))).thenReturn(
                Promises.promise(SingleAttachmentMigrationResult.fail(new AttachmentInfo("", new File("")), "Failure forced from test."))
        );
    }

    private void setupSkippingConsumer() {
        when(consumer.submit(isA(AttachmentInfo.class))).thenReturn(
                Promises.promise(SingleAttachmentMigrationResult.skip(new AttachmentInfo("", new File(""))))
        );
    }

    /**
     * The first release ends phase 0 and wakes the test's awaitPhase(0); the answer then waits
     * until the test's own release ends phase 1 before it returns a pass.
     */
    private void setupBlockingConsumer(final PhasedLatch latch) {
        when(consumer.submit(isA(AttachmentInfo.class))).thenAnswer(
                new Answer<ListenableFuture<SingleAttachmentMigrationResult>>() {
                    @Override
                    public ListenableFuture<SingleAttachmentMigrationResult> answer(InvocationOnMock invocation) throws Throwable {
                        latch.release();
                        latch.awaitPhase(1, TIMEOUT_SECONDS, TimeUnit.SECONDS);
                        return Promises.promise(SingleAttachmentMigrationResult.pass(new AttachmentInfo("", new File("")), PutResult.created("hash")));
                    }
                }
        );
    }

    private void setupMockIssueWithAttachment() throws IOException {
        setupMockIssueWithAttachments("TEST-1", 1);
    }

    /**
     * The stats are read as soon as start returns, so these tests rely on start completing the
     * whole run on the calling thread.
     */
    private ActiveMigrationStats runAndGetStats() throws IOException {
        final ActiveMigrationStats stats = new ActiveMigrationStats(new MigrationConfiguration());
        sut.start(consumer, stats);
        return stats;
    }

    private void setupMockIssueWithAttachments(final String issueKey, final long nAtts) throws IOException {
        // The project directory is the key before the dash: "TEST-1" gives "TEST".
        final String projectDir = issueKey.split("-")[0];
        tmpDir.newFolder(projectDir, issueKey);

        List<Attachment> attachments = new ArrayList<Attachment>();

        // Attachment ids run from 10001 to 10000 + nAtts, with file-1.txt, file-2.txt and so on,
        // all on issue id 1, the id the mocked issue returns.
        for (int ii = 1; ii <= nAtts; ++ii) {
            GenericValue gv = mock(GenericValue.class);
            Attachment attachment = new MockAttachment(10000L + ii, "file-" + ii + ".txt", 1L, gv);
            attachments.add(attachment);

            // An empty file named by attachment id, for example TEST/TEST-1/10001 under the
            // temporary root.
            tmpDir.newFile(projectDir + "/" + issueKey + "/" + (10000L + ii));
        }

        MutableIssue issue = mock(MutableIssue.class);
        when(issue.getId()).thenReturn(1L);
        when(issue.getKey()).thenReturn(issueKey);
        Project project = mock(Project.class);
        when(project.getOriginalKey()).thenReturn(projectDir);
        when(issue.getProjectObject()).thenReturn(project);

        // Every issue id maps to this one issue, so all attachments resolve to TEST-1 in project
        // TEST.
        when(issueManager.getIssueObject(any(Long.class))).thenReturn(issue);
        // This iterable is the list of attachments the producer walks during a run.
        when(bulkAttachmentOperations.getAllAttachments()).thenReturn(CollectionEnclosedIterable.from(attachments));
    }

    /**
     * argThat registers the matcher with Mockito and returns a placeholder, so this must be called
     * inline inside verify(...).publish(...).
     */
    private SingleAttachmentMigrationFailedEvent isMigrationFailedEventWithMessageContaining(final String message) {
        return argThat(new ArgumentMatcher<SingleAttachmentMigrationFailedEvent>() {
            @Override
            public boolean matches(Object arg) {
                return ((SingleAttachmentMigrationFailedEvent)arg).getMessage().contains(message);
            }
        });
    }

    /**
     * Overrides only the id, filename and issue id getters; the superclass gets a null first
     * argument and a mocked GenericValue.
     */
    private class MockAttachment extends Attachment {
        private Long attachmentId;
        private String filename;
        private Long issueId;

        private MockAttachment(final Long attachmentId, final String filename, final Long issueId, final GenericValue gv) {
            super(null, gv);
            this.attachmentId = attachmentId;
            this.filename = filename;
            this.issueId = issueId;
        }

        @Override
        public Long getId() {
            return attachmentId;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public Long getIssueId() {
            return issueId;
        }
    }
}
