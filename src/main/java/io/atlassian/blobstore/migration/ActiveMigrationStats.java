/*
 * Holds the live tallies of one migration run. AttachmentProducer adds each upload's result from
 * whichever thread completes it, and MigrationManager turns the stats into a MigrationResult, both
 * as a RUNNING snapshot and as the final record. The counters are atomic, so concurrent callbacks
 * add to them without a lock. The id and start time are fixed at construction.
 */
package io.atlassian.blobstore.migration;

import io.atlassian.blobstore.migration.rest.MigrationConfiguration;
import io.atlassian.blobstore.migration.rest.MigrationResult;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

/**
 * The counts of one migration run, updated from the upload threads as their results come in.
 */
public class ActiveMigrationStats
{
    /**
     * A random UUID, so the id exists before the run starts; MigrationManager hands it back at
     * submit time so a caller can poll the run.
     */
    private final String id = UUID.randomUUID().toString();
    private final MigrationConfiguration configuration;
    private final DateTime startTime = new DateTime();
    private final AtomicInteger successCount = new AtomicInteger();
    private final AtomicInteger failureCount = new AtomicInteger();
    private final AtomicInteger skippedCount = new AtomicInteger();

    public ActiveMigrationStats(MigrationConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public String getId()
    {
        return id;
    }

    public MigrationConfiguration getConfiguration()
    {
        return configuration;
    }

    public int getSuccessCount()
    {
        return successCount.get();
    }

    public int getFailureCount()
    {
        return failureCount.get();
    }

    public int getSkippedCount()
    {
        return skippedCount.get();
    }

    public void add(SingleAttachmentMigrationResult result)
    {
        switch (result.getState())
        {
            case OK:
                successCount.incrementAndGet();
                break;
            case KO:
                failureCount.incrementAndGet();
                break;
            // Any state other than OK or KO, which is SKIPPED for the states defined, counts as
            // skipped.
            default:
                skippedCount.incrementAndGet();
        }
    }

    /**
     * The run as it stands, in the given state; the end time is null while it runs.
     */
    public MigrationResult toResult(MigrationResult.MigrationState state, String message, DateTime endTime)
    {
        // The three counts are read one after another, so a snapshot taken while uploads still
        // complete may mix counts from slightly different moments.
        return new MigrationResult(id, state, getSuccessCount(), getFailureCount(), getSkippedCount(), message, startTime, endTime);
    }
}
