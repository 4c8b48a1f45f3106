package io.atlassian.blobstore.migration.rest;

/**
 * The settings of a migration run, read from the JSON body that starts it; a field that the JSON
 * leaves out keeps its default.
 */
public class MigrationConfiguration
{
    /**
     * Upload even when the blob store already holds the same content.
     */
    private boolean forceUpload = false;
    /**
     * The number of threads in the run's upload pool. It must be at least 1, or creating the pool
     * throws.
     */
    private int concurrentUploads = 4;
    /**
     * The run is aborted once this many attachments have failed.
     */
    private int failureCountAbortTrigger = 10;

    /**
     * There are no setters because Gson fills the fields directly.
     */
    public boolean isForceUpload()
    {
        return forceUpload;
    }

    public int getConcurrentUploads()
    {
        return concurrentUploads;
    }

    public int getFailureCountAbortTrigger()
    {
        return failureCountAbortTrigger;
    }
}
