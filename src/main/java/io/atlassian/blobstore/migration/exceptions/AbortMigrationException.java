package io.atlassian.blobstore.migration.exceptions;

/**
 * Thrown when a migration run stops before all attachments were handed on.
 */
public class AbortMigrationException extends RuntimeException
{
    /**
     * Unchecked, so it leaves the producer's loop freely; the manager reports its message with
     * state ABORTED.
     */
    public AbortMigrationException(String message)
    {
        super(message);
    }
}
