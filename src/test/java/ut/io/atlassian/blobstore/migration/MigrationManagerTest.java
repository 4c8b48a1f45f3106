/*
 * Exercises MigrationManager against Mockito mocks for the producer, consumer factory, consumer
 * and event publisher. It checks result states, the order of the result history, active-migration
 * stats, completion events, queueing and abort forwarding. Most tests submit a configuration and
 * block on the returned future. The concurrency tests swap in a producer or consumer mock that
 * synchronises with the test thread through a PhasedLatch, which holds a job open while the test
 * inspects the manager. Results are located by polling getResults for a job ID until a deadline
 * passes.
 */
package ut.io.atlassian.blobstore.migration;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Pair;
import com.atlassian.util.concurrent.PhasedLatch;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;

import io.atlassian.blobstore.migration.ActiveMigrationStats;
import io.atlassian.blobstore.migration.AttachmentConsumer;
import io.atlassian.blobstore.migration.AttachmentConsumerFactory;
import io.atlassian.blobstore.migration.AttachmentProducer;
import io.atlassian.blobstore.migration.MigrationManager;
import io.atlassian.blobstore.migration.events.MigrationCompletedEvent;
import io.atlassian.blobstore.migration.exceptions.AbortMigrationException;
import io.atlassian.blobstore.migration.rest.MigrationConfiguration;
import io.atlassian.blobstore.migration.rest.MigrationResult;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatcher;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.atlassian.fugue.Option.none;
import static io.atlassian.blobstore.migration.rest.MigrationResult.MigrationState.ABORTED;
import static io.atlassian.blobstore.migration.rest.MigrationResult.MigrationState.FAILURE;
import static io.atlassian.blobstore.migration.rest.MigrationResult.MigrationState.RUNNING;
import static io.atlassian.blobstore.migration.rest.MigrationResult.MigrationState.SUCCESS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class MigrationManagerTest
{
    /**
     * Short bound for waits whose expected outcome is a timeout, so those assertions cost about
     * one second.
     */
    private static final int EXPECTED_TIMEOUT_SECONDS = 1;
    /**
     * Upper bound for waits that should succeed; hitting it means something hung rather than ran
     * slowly.
     */
    private static final int UNEXPECTED_TIMEOUT_SECONDS = 20;
    private static final Logger log = LoggerFactory.getLogger(MigrationManagerTest.class);

    @Mock private AttachmentConsumerFactory consumerFactory;
    @Mock private AttachmentConsumer consumer;
    @Mock private EventPublisher eventPublisher;
    @Mock private AttachmentProducer producer;
    /**
     * Default configuration passed to submit by the tests that use the injected or locally built
     * managers.
     */
    private MigrationConfiguration config = new MigrationConfiguration();

    @InjectMocks private MigrationManager sut;

    /**
     * Every configuration yields the shared consumer mock, and awaitTermination reporting true
     * stands for a drained consumer; tests override it to simulate a consumer that does not drain.
     */
    @Before
    public void wireUpDefaultMocks () {
        when(consumerFactory.create(any(MigrationConfiguration.class))).thenReturn(consumer);
        when(consumer.awaitTermination()).thenReturn(true);
    }

    @Test
    public void shouldSucceedIfAllGoesWell () throws Exception {
        MigrationResult result = runMigrationAndWaitForResult(sut);
        assertEquals("Didn't get success. Message: " + result.getMessage(), SUCCESS, result.getState());
    }

    @Test
    public void shouldAccumulateResultsOfMultipleRunsInCorrectOrder() throws Exception {
        // Each run is awaited before the next is submitted, so the history order must match
        // submission order.
        MigrationResult r1 = runMigrationAndWaitForResult(sut);
        MigrationResult r2 = runMigrationAndWaitForResult(sut);

        List<MigrationResult> results = sut.getResults();
        assertEquals(2, results.size());
        assertEquals(r1, results.get(0));
        assertEquals(r2, results.get(1));
    }

    @Test
    public void shouldNotHaveActiveStatsBeforeMigration () throws Exception {
        assertEquals(none(), sut.getActiveMigration());
    }

    @Test
    public void shouldNotHaveActiveStatsAfterMigration () throws Exception {
        runMigrationAndWaitForResult(sut);
        assertEquals(none(), sut.getActiveMigration());
    }

    @Test
    public void shouldNotHaveActiveStatsAfterMigrationEvenIfProducerThrows () throws Exception {
        MigrationManager sut = sutWithThrowingProducer(new RuntimeException("Expected, thrown in test"));
        runMigrationAndWaitForResult(sut);
        assertEquals(none(), sut.getActiveMigration());
    }

    @Test
    public void shouldFailIfConsumerDoesntDrain () throws Exception {
        // Replaces the @Before stubbing, so the consumer reports that it did not drain.
        when(consumer.awaitTermination()).thenReturn(false);
        MigrationResult result = runMigrationAndWaitForResult(sut);
        assertEquals("Didn't get expected failure", FAILURE, result.getState());
    }

    @Test
    public void shouldFailIfProducerThrows () throws Exception {
        MigrationManager sut = sutWithThrowingProducer(new RuntimeException("Expected, thrown in test"));
        MigrationResult result = runMigrationAndWaitForResult(sut);
        assertEquals("Didn't get expected failure", FAILURE, result.getState());
    }

    @Test
    public void shouldAbortIfProducerIndicatesAbort () throws Exception {
        MigrationManager sut = sutWithThrowingProducer(new AbortMigrationException("Expected, thrown in test"));
        MigrationResult result = runMigrationAndWaitForResult(sut);
        assertEquals("Didn't get expected abort", ABORTED, result.getState());
    }

    @Test
    public void shouldPublishEventAtEndOfRunOnSuccess () throws Exception {
        runMigrationAndWaitForResult(sut);
        verify(eventPublisher).publish(isMigrationCompletedEventWithState(SUCCESS));
    }

    @Test
    public void shouldPublishEventAtEndOfRunOnFailure () throws Exception {
        MigrationManager sut = sutWithThrowingProducer(new RuntimeException("Expected, thrown in test"));
        runMigrationAndWaitForResult(sut);
        verify(eventPublisher).publish(isMigrationCompletedEventWithState(FAILURE));
    }

    @Test
    public void shouldPublishEventAtEndOfRunOnAbort () throws Exception {
        MigrationManager sut = sutWithThrowingProducer(new AbortMigrationException("Expected, thrown in test"));
        runMigrationAndWaitForResult(sut);
        verify(eventPublisher).publish(isMigrationCompletedEventWithState(ABORTED));
    }

    @Test
    public void passAbortRequestOnToProducer () throws Exception {
        // Called with no job submitted; the test requires an abort with some message to reach the
        // injected producer anyway.
        sut.stop();
        verify(producer).abort(anyString());
    }

    @Test
    public void shouldHaveActiveStatsDuringMigration () throws Exception {
        // release advances the latch phase and awaitPhase(n) returns once the phase has moved past
        // n; the blocking producer releases on start (phase 0 to 1) and then waits for the test's
        // next release.
        PhasedLatch latch = new PhasedLatch();
        MigrationManager sut = sutWithBlockingProducer(latch);

        try {
            // The pair's left element is the job ID; its right element is the result future.
            String jobId = sut.submit(config).left();

            latch.awaitPhase(0);
            Option<MigrationResult> runningResult = sut.getActiveMigration();
            assertTrue("Active migration was not defined", runningResult.isDefined());
            assertEquals(RUNNING, runningResult.get().getState());
            assertEquals(jobId, runningResult.get().getId());
        } finally {
            latch.release(); // Clean up the blocking producer
        }
    }

    @Test
    public void shouldNotAllowMultipleConcurrentMigrations () throws Exception {
        PhasedLatch latch = new PhasedLatch();
        MigrationManager sut = sutWithBlockingProducer(latch);

        try {
            String jobId1 = sut.submit(config).left();
            log.info("Submitted job 1 ({}), waiting it to begin and block.", jobId1);
            // Returns false after 20 seconds instead of hanging if the first producer never
            // starts.
            assertTrue("First job failed to start", latch.awaitPhase(0, UNEXPECTED_TIMEOUT_SECONDS, TimeUnit.SECONDS)); // Job 1 has started but blocked

            assertEquals(jobId1, sut.getActiveMigration().get().getId());

            String jobId2 = sut.submit(config).left();
            log.info("Submitted job 2 ({}), ensuring it does not begin while job 1 ({}) is still running.", jobId2, jobId1);

            // A second producer starting would advance the latch past phase 1; while job 1 blocks,
            // the phase stays at 1, so this waits one second and returns false.
            assertFalse("Second job started unexpectedly", latch.awaitPhase(1, EXPECTED_TIMEOUT_SECONDS, SECONDS)); // Job 2 not started while job 1 still running

            log.info("Unblocking producers.");
            // Moves the latch past phase 1, releasing job 1's producer; when job 2's producer
            // starts it releases again and finds phase 1 already passed, so it returns at once.
            latch.release(); // Let both jobs complete

            log.info("Ensuring both jobs eventually complete.");
            assertNotNull(waitForResultWithId(sut, jobId1));
            assertNotNull(waitForResultWithId(sut, jobId2));
        } finally {
            // Releasing again is harmless: it only advances the phase, and it keeps a failed
            // assertion from leaving producer threads blocked for 20 seconds.
            latch.release(); // Clean up the blocking producers
        }
    }

    // Could also test that if the active and the queued job are aborted, the queue is cleared
    @Test
    public void shouldQueueUpToOneMigrationAndEvictOldestQueuedJob () throws Exception {
        // Job 2 is queued behind the blocked job 1, then job 3 is submitted and displaces it; only
        // jobs 1 and 3 should produce results.
        PhasedLatch latch = new PhasedLatch();
        MigrationManager sut = sutWithBlockingProducer(latch);

        try {
            final String jobId1 = sut.submit(config).left();
            assertTrue("First job failed to start", latch.awaitPhase(0, UNEXPECTED_TIMEOUT_SECONDS, SECONDS)); // Job 1 has started but blocked

            // Submit a job to be queued
            sut.submit(config);

            // Leapfrog the queued job
            String jobId3 = sut.submit(config).left();

            // Unblock all jobs
            latch.release();

            // Check that it completed with the later job...
            assertNotNull(waitForResultWithId(sut, jobId1));
            // The count check follows this wait so job 3 has finished before the history is
            // measured.
            assertNotNull(waitForResultWithId(sut, jobId3));

            // ...and that only two results exist
            assertEquals(2, sut.getResults().size());

        } finally {
            latch.release(); // Clean up the blocking producers
        }
    }

    /**
     * Passes only if waitForResultWithId throws TimeoutException, meaning no result appears while
     * the producer is blocked.
     */
    @Test(expected = TimeoutException.class)
    public void shouldNotAddResultToResulsListBeforeProducerCompletes () throws Exception {
        PhasedLatch latch = new PhasedLatch();
        MigrationManager sut = sutWithBlockingProducer(latch);

        try {
            // Submit a job that won't complete before the test completes
            String jobId = sut.submit(config).left();
            // With a 1 ms timeout and a 50 ms poll: the first lookup finds nothing, the thread
            // sleeps 50 ms, and 50 > 1 triggers the TimeoutException.
            waitForResultWithId(sut, jobId, 1, 50);
        } finally {
            latch.release(); // Unblocks the producers, letting the latch go out of scope
        }
    }

    @Test(expected = TimeoutException.class)
    public void shouldNotAddResultToResulsListBeforeConsumerDrains () throws Exception {
        PhasedLatch latch = new PhasedLatch();
        // Here the consumer's awaitTermination blocks on the latch, so the producer finishes but
        // the manager cannot record a result.
        MigrationManager sut = sutWithBlockingConsumerDrain(latch);

        try {
            // Submit a job that won't complete given its consumer won't drain until hell freezes
            String jobId = sut.submit(config).left();

            waitForResultWithId(sut, jobId, 1, 50);
        } finally {
            latch.release(); // Unblocks the consumers, letting the latch go out of scope
        }
    }

    private MigrationManager sutWithProducer (AttachmentProducer p) {
        return new MigrationManager(p, consumerFactory, eventPublisher);
    }

    /**
     * A local factory shadows the field and returns the given consumer; the shared producer mock
     * stays in place.
     */
    private MigrationManager sutWithConsumer (AttachmentConsumer c) {
        AttachmentConsumerFactory consumerFactory = mock(AttachmentConsumerFactory.class);
        when(consumerFactory.create(any(MigrationConfiguration.class))).thenReturn(c);
        return new MigrationManager(producer, consumerFactory, eventPublisher);
    }

    private MigrationManager sutWithThrowingProducer (Throwable t) throws Exception {
        AttachmentProducer throwingProducer = mock(AttachmentProducer.class);
        // start throws the given throwable whenever it is called with any consumer and stats
        // objects.
        when(throwingProducer.start(isA(AttachmentConsumer.class), isA(ActiveMigrationStats.class))).thenThrow(t);
        return sutWithProducer(throwingProducer);
    }

    /**
     * Builds a manager whose producer releases the latch on start, then waits for another release
     * before returning the stats it was given; it throws TimeoutException after 20 seconds so a
     * stuck test cannot block a worker forever.
     */
    private MigrationManager sutWithBlockingProducer (final PhasedLatch latch) throws Exception {
        AttachmentProducer p = mock(AttachmentProducer.class);
        when(p.start(isA(AttachmentConsumer.class), isA(ActiveMigrationStats.class))).then(new Answer<ActiveMigrationStats>() {
            public ActiveMigrationStats answer (InvocationOnMock invocation) throws Throwable {
                // Argument index 1 of start is the ActiveMigrationStats; its ID is used only for
                // logging.
                ActiveMigrationStats stats = (ActiveMigrationStats) invocation.getArguments()[1];
                log.info("Producer starting in job {}.", stats.getId());
                latch.release();
                boolean unblocked = latch.awaitPhase(1, UNEXPECTED_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (!unblocked) {
                    log.error("Producer was not unblocked in time in job {}.", stats.getId());
                    throw new TimeoutException("Timed out waiting for someone to unblock the test producer");
                }
                log.info("Producer ending in job {}.", stats.getId());
                return stats;
            }
        });
        return sutWithProducer(p);
    }

    /**
     * The consumer's awaitTermination follows the same release-then-wait protocol as the blocking
     * producer and returns true once released.
     */
    private MigrationManager sutWithBlockingConsumerDrain (final PhasedLatch latch) {
        AttachmentConsumer c = mock(AttachmentConsumer.class);
        when(c.awaitTermination()).then(new Answer<Boolean>() {
            public Boolean answer (InvocationOnMock invocation) throws Throwable {
                latch.release();
                boolean unblocked = latch.awaitPhase(1, UNEXPECTED_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (!unblocked) {
                    throw new TimeoutException("Timed out waiting for someone to unblock the test consumer");
                }
                return true;
            }
        });
        return sutWithConsumer(c);
    }

    /**
     * Must be called inside verify's argument list, because argThat registers the matcher and
     * returns only a placeholder; states are compared by identity as enum constants.
     */
    private MigrationCompletedEvent isMigrationCompletedEventWithState (final MigrationResult.MigrationState expectedState) {
        //noinspection unchecked
        return argThat(new ArgumentMatcher<MigrationCompletedEvent>() {
            public boolean matches (Object arg) {
                return ((MigrationCompletedEvent) arg).getState() == expectedState;
            }
        });
    }

    /**
     * Uses its own fresh default configuration and waits up to 20 seconds on the future; get
     * throws TimeoutException if the job never completes.
     */
    private static MigrationResult runMigrationAndWaitForResult (MigrationManager sut) throws Exception {
        MigrationConfiguration config = new MigrationConfiguration();
        Pair<String, ListenableFuture<MigrationResult>> jobReference = sut.submit(config);
        ListenableFuture<MigrationResult> result = jobReference.right();
        return result.get(UNEXPECTED_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private static MigrationResult waitForResultWithId (MigrationManager sut, String idToFind) throws Exception {
        // Defaults: 20 seconds, converted to 20000 ms, polled every 50 ms.
        return waitForResultWithId(sut, idToFind, TimeUnit.SECONDS.toMillis(UNEXPECTED_TIMEOUT_SECONDS), 50);
    }

    /**
     * Checks first, then sleeps, then tests the deadline, so a miss always costs at least one
     * sleep and the total wait can exceed timeoutMs by up to one poll interval.
     */
    private static MigrationResult waitForResultWithId (MigrationManager sut, String idToFind, long timeoutMs, long pollIntervalMs) throws Exception {
        final long start = System.currentTimeMillis();
        MigrationResult result;
        while ((result = findResultWithId(sut, idToFind)) == null) {
            Thread.sleep(pollIntervalMs);
            if (System.currentTimeMillis() > start + timeoutMs) {
                throw new TimeoutException("Timeout waiting for result with ID " + idToFind);
            }
        }
        return result;
    }

    private static MigrationResult findResultWithId (MigrationManager sut, final String idToFind) {
        List<MigrationResult> results = sut.getResults();
        // The null default makes a missing ID return null instead of throwing; each stored result
        // must have a non-null ID for equals to be called on it.
        return Iterables.find(results, new Predicate<MigrationResult>()
        {
            @Override
            public boolean apply (MigrationResult result)
            {
                return result.getId().equals(idToFind);
            }
        }, null);
    }
}
