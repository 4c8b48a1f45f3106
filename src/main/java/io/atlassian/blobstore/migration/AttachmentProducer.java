/*
 * Walks every attachment the host reports, maps each to its file under the attachment root and
 * submits it to the consumer. Results are recorded in the shared stats as their futures complete.
 * Callbacks run on the thread that completes each future, so the stats change while the loop goes
 * on. After each submission the loop checks for a stop request and for the failure threshold.
 * abort may be called from any thread, and the volatile field carries its reason to the loop.
 */
package io.atlassian.blobstore.migration;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.BulkAttachmentOperations;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import io.atlassian.blobstore.migration.events.SingleAttachmentMigrationFailedEvent;
import io.atlassian.blobstore.migration.exceptions.AbortMigrationException;

import java.io.File;

/**
 * Hands every attachment of the file-system store to a consumer and counts what comes back.
 */
public class AttachmentProducer
{
    private final IssueManager issueManager;
    private final AttachmentPathManager attachmentPathManager;
    private final BulkAttachmentOperations bulkAttachmentOperations;
    private final EventPublisher eventPublisher;
    private volatile String abortReason;

    public AttachmentProducer(IssueManager issueManager, AttachmentPathManager attachmentPathManager,
            BulkAttachmentOperations bulkAttachmentOperations, EventPublisher eventPublisher)
    {
        this.issueManager = issueManager;
        this.attachmentPathManager = attachmentPathManager;
        this.bulkAttachmentOperations = bulkAttachmentOperations;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Submits every attachment, throwing AbortMigrationException when abort is called during the
     * run or when the failures reach the configuration's trigger.
     */
    public ActiveMigrationStats start(AttachmentConsumer consumer, final ActiveMigrationStats stats)
    {
        // Clears a reason left from an earlier run; only abort calls made after this line stop
        // this run.
        abortReason = null;
        int failureCountAbortTrigger = stats.getConfiguration().getFailureCountAbortTrigger();
        // Submitting does not wait for the upload, so the loop can run far ahead of the uploads
        // and pile tasks into the consumer's executor queue.
        for (Attachment attachment : bulkAttachmentOperations.getAllAttachments())
        {
            final AttachmentInfo info = toAttachmentInfo(attachment);
            Futures.addCallback(consumer.submit(info), new FutureCallback<SingleAttachmentMigrationResult>()
            {
                @Override
                public void onSuccess(SingleAttachmentMigrationResult result)
                {
                    record(stats, result);
                }

                @Override
                public void onFailure(Throwable t)
                {
                    // The consumer answers failures as results, so this covers only a future that
                    // fails or is cancelled anyway; it is counted like any other KO.
                    record(stats, SingleAttachmentMigrationResult.fail(info, String.valueOf(t)));
                }
            }, MoreExecutors.directExecutor());

            String reason = abortReason;
            if (reason != null)
            {
                throw new AbortMigrationException(reason);
            }
            // Only results already recorded are seen here, so other uploads may still be queued or
            // running when the threshold is hit, and they go on after the throw. A trigger of 10
            // throws once 10 failures are recorded; a trigger of 0 throws right after the first
            // submission.
            if (stats.getFailureCount() >= failureCountAbortTrigger)
            {
                throw new AbortMigrationException("Failure count reached " + failureCountAbortTrigger + ", the migration is aborted");
            }
        }
        return stats;
    }

    public void abort(String reason)
    {
        abortReason = reason;
    }

    private AttachmentInfo toAttachmentInfo(Attachment attachment)
    {
        // The file path is root/project original key/issue key/attachment id; for example, root
        // /data, project PRJ, issue PRJ-7 and id 10042 give /data/PRJ/PRJ-7/10042.
        MutableIssue issue = issueManager.getIssueObject(attachment.getIssueId());
        File projectDirectory = new File(attachmentPathManager.getAttachmentPath(), issue.getProjectObject().getOriginalKey());
        // The attachment id serves as both the blob key and the file name.
        String id = String.valueOf(attachment.getId());
        return new AttachmentInfo(id, new File(new File(projectDirectory, issue.getKey()), id));
    }

    private void record(ActiveMigrationStats stats, SingleAttachmentMigrationResult result)
    {
        stats.add(result);
        // Only KO results carry a message, so each failure publishes exactly one event.
        if (result.getErrorMessage().isDefined())
        {
            eventPublisher.publish(new SingleAttachmentMigrationFailedEvent(result.getErrorMessage().get()));
        }
    }
}
