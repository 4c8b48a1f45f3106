/*
 * Uploads attachments to the blob store as tasks on its own executor. Unless the configuration
 * forces the upload, each task first asks the store whether the same content is already there. A
 * task turns every Exception into a KO result, so the futures handed back to AttachmentProducer
 * complete with an OK, KO or SKIPPED result. Submissions are accepted until awaitTermination shuts
 * the executor down.
 */
package io.atlassian.blobstore.migration;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import io.atlassian.blobstore.client.api.Access;
import io.atlassian.blobstore.client.api.BlobStoreService;
import io.atlassian.blobstore.client.api.Failure;
import io.atlassian.blobstore.client.api.HeadResult;
import io.atlassian.blobstore.client.api.PutResult;
import io.atlassian.blobstore.migration.rest.MigrationConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Uploads attachments to the blob store on its executor. Every outcome, failures included, is
 * answered as a result; the returned futures do not fail.
 */
public class AttachmentConsumer
{
    /**
     * How long awaitTermination waits for the uploads already submitted.
     */
    private static final long TERMINATION_TIMEOUT_HOURS = 24;

    private final BlobStoreService blobStore;
    private final ListeningExecutorService executor;
    private final MigrationConfiguration configuration;

    public AttachmentConsumer(BlobStoreService blobStore, ListeningExecutorService executor, MigrationConfiguration configuration)
    {
        this.blobStore = blobStore;
        this.executor = executor;
        this.configuration = configuration;
    }

    public ListenableFuture<SingleAttachmentMigrationResult> submit(final AttachmentInfo attachment)
    {
        return executor.submit(new Callable<SingleAttachmentMigrationResult>()
        {
            @Override
            public SingleAttachmentMigrationResult call()
            {
                try
                {
                    return migrate(attachment);
                }
                catch (Exception e)
                {
                    // A null exception message becomes the text "null" in the result.
                    return fail(attachment, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Stops taking uploads and waits for those submitted; when they do not finish in time they are
     * cancelled. Returns whether they all finished.
     */
    public boolean awaitTermination()
    {
        // shutdown lets queued and running uploads finish but accepts no new ones; the wait is
        // bounded by TERMINATION_TIMEOUT_HOURS.
        executor.shutdown();
        try
        {
            if (executor.awaitTermination(TERMINATION_TIMEOUT_HOURS, TimeUnit.HOURS))
            {
                return true;
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the calling thread still sees it, then falls through
            // to cancel the uploads and report false.
            Thread.currentThread().interrupt();
        }
        // Reached on timeout or interrupt; shutdownNow interrupts running uploads and drops queued
        // ones, so false is returned even when some uploads did complete.
        executor.shutdownNow();
        return false;
    }

    private SingleAttachmentMigrationResult migrate(AttachmentInfo attachment) throws IOException
    {
        // The same logical key addresses the blob for both the HEAD check and the PUT.
        String key = attachment.getLogicalKey();
        if (!configuration.isForceUpload())
        {
            // claim() waits for the answer on this upload thread; a Left means the check itself
            // failed, and the attachment is failed rather than uploaded unchecked.
            Either<Failure, Option<HeadResult>> head = blobStore.head(key, Access.DEFAULT).claim();
            if (head.isLeft())
            {
                return fail(attachment, head.getLeft().message());
            }
            Option<HeadResult> existing = head.getRight();
            // Skips only when a blob exists and its reported hash equals the file's SHA-1 in
            // lowercase hex, as Guava's HashCode.toString writes it; no blob, or a different hash,
            // leads on to the upload. The whole file is read to compute the hash.
            if (existing.isDefined() && existing.get().hash().equals(Files.hash(attachment.getFile(), Hashing.sha1()).toString()))
            {
                return SingleAttachmentMigrationResult.skip(attachment);
            }
        }
        // The stream is opened only after the check and is closed in finally whatever the PUT
        // returns; the length sent is the file's size in bytes at this moment.
        InputStream content = new FileInputStream(attachment.getFile());
        try
        {
            Either<Failure, PutResult> put = blobStore.put(key, content, attachment.getFile().length()).claim();
            if (put.isLeft())
            {
                return fail(attachment, put.getLeft().message());
            }
            return SingleAttachmentMigrationResult.pass(attachment, put.getRight());
        }
        finally
        {
            content.close();
        }
    }

    private static SingleAttachmentMigrationResult fail(AttachmentInfo attachment, String message)
    {
        // For example, key 10042 read from /data/PRJ/PRJ-7/10042 with message "timeout" gives
        // "Could not migrate attachment 10042 from /data/PRJ/PRJ-7/10042: timeout".
        return SingleAttachmentMigrationResult.fail(attachment,
                "Could not migrate attachment " + attachment.getLogicalKey() + " from " + attachment.getFile().getPath() + ": " + message);
    }
}
