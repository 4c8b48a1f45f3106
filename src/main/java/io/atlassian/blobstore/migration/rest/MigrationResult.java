/*
 * One run's id, state, three counts, message and times as the REST resource serialises them.
 * ActiveMigrationStats builds it both as a RUNNING snapshot, with null message and end time, and
 * as the final record. Only the constructor sets the fields.
 */
package io.atlassian.blobstore.migration.rest;

import org.joda.time.DateTime;

/**
 * A migration run as the REST resource reports it: while it runs, or once it has ended.
 */
public class MigrationResult
{
    public enum MigrationState
    {
        /**
         * RUNNING appears only in snapshots of the active run. A finished run is SUCCESS, FAILURE
         * (an exception, or uploads that did not finish in time) or ABORTED (a stop request or the
         * failure threshold).
         */
        RUNNING, SUCCESS, FAILURE, ABORTED
    }

    private String id;
    private MigrationState state;
    private int successCount;
    private int failureCount;
    private int skippedCount;
    /**
     * Null for a run that succeeded and in a running snapshot.
     */
    private String message;
    private DateTime startTime;
    private DateTime endTime;

    public MigrationResult(String id, MigrationState state, int successCount, int failureCount, int skippedCount, String message,
            DateTime startTime, DateTime endTime)
    {
        this.id = id;
        this.state = state;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.skippedCount = skippedCount;
        this.message = message;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getId()
    {
        return id;
    }

    public MigrationState getState()
    {
        return state;
    }

    public int getSuccessCount()
    {
        return successCount;
    }

    public int getFailureCount()
    {
        return failureCount;
    }

    public int getSkippedCount()
    {
        return skippedCount;
    }

    public String getMessage()
    {
        return message;
    }

    public DateTime getStartTime()
    {
        return startTime;
    }

    public DateTime getEndTime()
    {
        return endTime;
    }

    @Override
    public String toString()
    {
        return "MigrationResult{id=" + id + ", state=" + state + ", successCount=" + successCount + ", failureCount=" + failureCount
                + ", skippedCount=" + skippedCount + ", message=" + message + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}
