/*
 * Runs migrations one at a time on a single daemon worker thread. submit wraps a run in a
 * ListenableFutureTask, cancels whatever was still waiting in the worker's queue and enqueues the
 * new task. While a run executes, activeMigration points at its stats so getActiveMigration can
 * report live counts, and stop passes through to the producer's abort. Each finished run appends
 * one MigrationResult and publishes a MigrationCompletedEvent. The producer and its abort reason
 * are shared by all runs, which holds only because runs never overlap.
 */
package io.atlassian.blobstore.migration;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.atlassian.blobstore.migration.events.MigrationCompletedEvent;
import io.atlassian.blobstore.migration.exceptions.AbortMigrationException;
import io.atlassian.blobstore.migration.rest.MigrationConfiguration;
import io.atlassian.blobstore.migration.rest.MigrationResult;
import io.atlassian.blobstore.migration.rest.MigrationResult.MigrationState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Runs one migration at a time. At most one more waits its turn: a newer submission replaces it,
 * and the replaced one never runs.
 */
public class MigrationManager
{
    private final AttachmentProducer producer;
    private final AttachmentConsumerFactory consumerFactory;
    private final EventPublisher eventPublisher;
    /**
     * One thread with an unbounded queue, which submit keeps to at most one waiting entry; daemon
     * threads do not keep the JVM alive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("blobstore-migration-%d").build());
    /**
     * Copy-on-write, so REST reads can iterate while the worker appends; the list grows by one per
     * finished run and is never trimmed.
     */
    private final List<MigrationResult> results = new CopyOnWriteArrayList<MigrationResult>();
    private volatile ActiveMigrationStats activeMigration;

    public MigrationManager(AttachmentProducer producer, AttachmentConsumerFactory consumerFactory, EventPublisher eventPublisher)
    {
        this.producer = producer;
        this.consumerFactory = consumerFactory;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Queues a run and answers its id and its result to come.
     */
    public synchronized Pair<String, ListenableFuture<MigrationResult>> submit(MigrationConfiguration configuration)
    {
        // The method is synchronized so that two submits cannot both drain the queue and then both
        // enqueue, which would leave two runs waiting.
        final ActiveMigrationStats stats = new ActiveMigrationStats(configuration);
        ListenableFutureTask<MigrationResult> task = ListenableFutureTask.create(new Callable<MigrationResult>()
        {
            @Override
            public MigrationResult call()
            {
                return run(stats);
            }
        });
        List<Runnable> replaced = new ArrayList<Runnable>();
        // Only runs still waiting are drained; the worker takes its task off the queue before
        // running it, so a migration already executing is never replaced.
        worker.getQueue().drainTo(replaced);
        // Drained tasks never reach the worker. Cancelling them completes their futures with a
        // CancellationException, so anyone waiting on them does not wait forever.
        for (Runnable waiting : replaced)
        {
            ((Future<?>) waiting).cancel(false);
        }
        worker.execute(task);
        // A replaced run's id is never found afterwards, because that run neither becomes active
        // nor reaches the results.
        return new Pair<String, ListenableFuture<MigrationResult>>(stats.getId(), task);
    }

    public Option<MigrationResult> getActiveMigration()
    {
        ActiveMigrationStats stats = activeMigration;
        // A snapshot with a null message and end time; the counts keep moving while the run goes
        // on.
        return stats == null ? Option.<MigrationResult>none() : Option.some(stats.toResult(MigrationState.RUNNING, null, null));
    }

    /**
     * The finished runs, oldest first.
     */
    public List<MigrationResult> getResults()
    {
        return ImmutableList.copyOf(results);
    }

    public void stop()
    {
        // Only the submitting loop is stopped, and uploads already queued still run because run
        // then waits for them. With no run active, the next run's start clears the reason.
        producer.abort("Migration stopped on request");
    }

    private MigrationResult run(ActiveMigrationStats stats)
    {
        // Set first, so the run shows as active while its consumer is being built.
        activeMigration = stats;
        MigrationState state = MigrationState.SUCCESS;
        String message = null;
        AttachmentConsumer consumer = null;
        try
        {
            consumer = consumerFactory.create(stats.getConfiguration());
            // Returns once every attachment has been submitted, not uploaded;
            // AbortMigrationException means a stop request or the failure threshold, and any other
            // exception makes the run a FAILURE.
            producer.start(consumer, stats);
        }
        catch (AbortMigrationException e)
        {
            state = MigrationState.ABORTED;
            message = e.getMessage();
        }
        catch (Exception e)
        {
            state = MigrationState.FAILURE;
            message = e.getMessage();
        }
        // Waits for the uploads in every case where a consumer was built, so an aborted run also
        // ends only when its uploads finish or the wait times out. A timeout turns only SUCCESS
        // into FAILURE, keeping an abort's or an error's own state and message.
        if (consumer != null && !consumer.awaitTermination() && state == MigrationState.SUCCESS)
        {
            state = MigrationState.FAILURE;
            message = "The uploads did not finish in time";
        }
        MigrationResult result = stats.toResult(state, message, new DateTime());
        // Adding the result before clearing activeMigration means a lookup by id finds the run at
        // every moment, either as active or as finished.
        results.add(result);
        activeMigration = null;
        eventPublisher.publish(new MigrationCompletedEvent(state));
        return result;
    }
}
