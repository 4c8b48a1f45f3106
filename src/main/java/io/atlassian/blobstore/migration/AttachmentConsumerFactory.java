/*
 * Builds a fresh AttachmentConsumer for each migration run, backed by its own fixed pool of
 * getConcurrentUploads() threads. The threads are named blobstore-migration-upload-0, -1 and so
 * on, and the pool is wrapped so that submit returns ListenableFutures.
 */
package io.atlassian.blobstore.migration;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.atlassian.blobstore.client.api.BlobStoreService;
import io.atlassian.blobstore.migration.rest.MigrationConfiguration;

import java.util.concurrent.Executors;

/**
 * Makes a consumer for each migration run, uploading on as many threads as its configuration asks.
 */
public class AttachmentConsumerFactory
{
    private final BlobStoreService blobStore;

    public AttachmentConsumerFactory(BlobStoreService blobStore)
    {
        this.blobStore = blobStore;
    }

    public AttachmentConsumer create(MigrationConfiguration configuration)
    {
        // Every call makes a new pool, which that consumer's awaitTermination shuts down; a
        // concurrentUploads below 1 makes newFixedThreadPool throw IllegalArgumentException.
        return new AttachmentConsumer(blobStore,
                MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(configuration.getConcurrentUploads(),
                        new ThreadFactoryBuilder().setNameFormat("blobstore-migration-upload-%d").build())),
                configuration);
    }
}
