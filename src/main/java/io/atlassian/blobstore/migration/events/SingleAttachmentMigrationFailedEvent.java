package io.atlassian.blobstore.migration.events;

/**
 * Published when one attachment could not be migrated, with the reason.
 */
public class SingleAttachmentMigrationFailedEvent
{
    private final String message;

    /**
     * One is published per KO result, carrying that result's error message.
     */
    public SingleAttachmentMigrationFailedEvent(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "SingleAttachmentMigrationFailedEvent(" + message + ")";
    }
}
