/*
 * Immutable outcome of one attachment's upload, built only through the three factories so that
 * state and options stay consistent. OK has a hash and no message, KO has a message and no hash,
 * and SKIPPED has neither. ActiveMigrationStats counts these results by state, and
 * AttachmentProducer publishes an event when a message is present.
 */
package io.atlassian.blobstore.migration;

import com.atlassian.fugue.Option;

import io.atlassian.blobstore.client.api.PutResult;

/**
 * The outcome of migrating one attachment: uploaded (with the hash that the blob store reported),
 * failed (with a message) or skipped because the blob store already held the same content.
 */
public class SingleAttachmentMigrationResult
{
    public enum SingleMigrationState
    {
        /**
         * KO marks a failure; ActiveMigrationStats counts OK as success, KO as failure and any
         * other state as skipped.
         */
        OK, KO, SKIPPED
    }

    private final SingleMigrationState state;
    private final AttachmentInfo attachment;
    private final Option<String> hash;
    private final Option<String> errorMessage;

    private SingleAttachmentMigrationResult(SingleMigrationState state, AttachmentInfo attachment, Option<String> hash, Option<String> errorMessage)
    {
        this.state = state;
        this.attachment = attachment;
        this.hash = hash;
        this.errorMessage = errorMessage;
    }

    public static SingleAttachmentMigrationResult pass(AttachmentInfo attachment, PutResult putResult)
    {
        // The hash is the one the blob store reported in its PutResult, not one computed from the
        // file here.
        return new SingleAttachmentMigrationResult(SingleMigrationState.OK, attachment, Option.some(putResult.hash()), Option.<String>none());
    }

    public static SingleAttachmentMigrationResult fail(AttachmentInfo attachment, String errorMessage)
    {
        return new SingleAttachmentMigrationResult(SingleMigrationState.KO, attachment, Option.<String>none(), Option.some(errorMessage));
    }

    public static SingleAttachmentMigrationResult skip(AttachmentInfo attachment)
    {
        return new SingleAttachmentMigrationResult(SingleMigrationState.SKIPPED, attachment, Option.<String>none(), Option.<String>none());
    }

    public SingleMigrationState getState()
    {
        return state;
    }

    public AttachmentInfo getAttachment()
    {
        return attachment;
    }

    public Option<String> getHash()
    {
        return hash;
    }

    public Option<String> getErrorMessage()
    {
        return errorMessage;
    }
}
