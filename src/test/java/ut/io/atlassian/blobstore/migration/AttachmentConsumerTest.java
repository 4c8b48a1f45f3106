/*
 * Tests how an attachment consumer migrates one file to a blob store, using a mocked store whose
 * head and put calls are stubbed to succeed, fail, or throw. Each test stubs the store first, then
 * submits an attachment backed by a temporary file and waits on the returned future, then checks
 * the state, hash and error message of the result. The executor runs tasks on the calling thread,
 * so the whole migration happens inside submit. Two further tests use a mocked executor to check
 * how the consumer shuts down.
 */
package ut.io.atlassian.blobstore.migration;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.util.BoundedExecutorServiceWrapper;
import com.atlassian.jira.util.Supplier;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.atlassian.blobstore.client.api.Access;
import io.atlassian.blobstore.client.api.BlobStoreService;
import io.atlassian.blobstore.client.api.Failure;
import io.atlassian.blobstore.client.api.HeadResult;
import io.atlassian.blobstore.client.api.PutResult;
import io.atlassian.blobstore.migration.AttachmentConsumer;
import io.atlassian.blobstore.migration.AttachmentInfo;
import io.atlassian.blobstore.migration.SingleAttachmentMigrationResult;
import io.atlassian.blobstore.migration.rest.MigrationConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static com.atlassian.fugue.Option.some;
import static com.atlassian.util.concurrent.Promises.promise;
import static io.atlassian.blobstore.migration.SingleAttachmentMigrationResult.SingleMigrationState.KO;
import static io.atlassian.blobstore.migration.SingleAttachmentMigrationResult.SingleMigrationState.OK;
import static io.atlassian.blobstore.migration.SingleAttachmentMigrationResult.SingleMigrationState.SKIPPED;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class AttachmentConsumerTest
{
    private static final String BLOB_LOGICAL_KEY = "new-logical-key";
    private static final String KNOWN_CONTENT = "known content";
    /**
     * The skip and force-upload tests treat this as the hash of KNOWN_CONTENT. If one constant is
     * changed without the other, the skip test no longer sees matching content.
     */
    private static final String SHA1_OF_KNOWN_CONTENT = "8c2d687cb1de2dfa4856d27a90099de8b9c8bd8a";
    /**
     * Because tasks run on the calling thread, the future is already complete when get is called.
     * The timeout only limits how long a hung test can block.
     */
    private static final int TIMEOUT_SECONDS = 20;

    private
    @Mock
    BlobStoreService blobstore;

    /**
     * The rule creates a new folder before each test and deletes it afterwards, so the
     * known-content file never carries over between tests.
     */
    public
    @Rule
    TemporaryFolder tmpDir = new TemporaryFolder();
    private File fileWithKnownContent;
    private AttachmentConsumer sut;

    /**
     * Returns an anonymous subclass that overrides only isForceUpload. All other configuration
     * comes from the base MigrationConfiguration.
     */
    private MigrationConfiguration config(final boolean forceUploads)
    {
        return new MigrationConfiguration()
        {
            @Override
            public boolean isForceUpload()
            {
                return forceUploads;
            }
        };
    }

    @Before
    public void setupFiles() throws IOException
    {
        fileWithKnownContent = tmpDir.newFile("file-with-known-content");
        FileUtils.write(fileWithKnownContent, KNOWN_CONTENT);
        // The default consumer does not force uploads. The force-upload test builds its own
        // consumer with config(true).
        sut = new AttachmentConsumer(blobstore, MoreExecutors.sameThreadExecutor(), config(false));
    }

    @Test
    public void shouldMigrateIfLogicalKeyNotInBlobstore() throws Exception
    {
        // The store reports no blob under the key, and it accepts a put that reports a newly
        // created blob.
        mockBlobstoreToAcceptNewBlob(BLOB_LOGICAL_KEY, SHA1_OF_KNOWN_CONTENT);

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertSuccessfulResult(result, attachment, SHA1_OF_KNOWN_CONTENT);
    }

    @Test
    public void shouldMigrateIfLogicalKeyInBlobstoreWithDifferentContent() throws Exception
    {
        // The head call reports a different hash, so the consumer is expected to upload again. The
        // put is stubbed to report an update, not a creation.
        mockBlobstoreToHaveBlob(BLOB_LOGICAL_KEY, "hash-of-old-content");
        mockBlobstoreToAcceptBlobUpdate(BLOB_LOGICAL_KEY, SHA1_OF_KNOWN_CONTENT);

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertSuccessfulResult(result, attachment, SHA1_OF_KNOWN_CONTENT);
    }

    @Test
    public void shouldSkipIfLogicalKeyInBlobstoreWithSameContent() throws Exception
    {
        // Only head is stubbed. If the consumer called put here, the unstubbed mock would return
        // null instead of a promise, and the test would not get a clean SKIPPED result.
        mockBlobstoreToHaveBlob(BLOB_LOGICAL_KEY, SHA1_OF_KNOWN_CONTENT);

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertSkippedResult(result, attachment);
    }

    @Test
    public void shouldMigrateIfLogicalKeyInBlobstoreWithSameContentButForceUploadIsSet() throws Exception
    {
        // Head reports the same hash as the file. With force upload on, the consumer is expected
        // to put anyway, and the result is OK with the hash taken from the put response.
        mockBlobstoreToHaveBlob(BLOB_LOGICAL_KEY, SHA1_OF_KNOWN_CONTENT);
        mockBlobstoreToAcceptBlobUpdate(BLOB_LOGICAL_KEY, SHA1_OF_KNOWN_CONTENT);

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);

        AttachmentConsumer sut = new AttachmentConsumer(blobstore, MoreExecutors.sameThreadExecutor(), config(true));
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertSuccessfulResult(result, attachment, SHA1_OF_KNOWN_CONTENT);
    }

    @Test
    public void shouldReportFailedHeadAsSoftFailure() throws Exception
    {
        String failureMessage = "Expected, fail on head for test.";
        // Head returns a completed promise holding a Failure. This is an ordinary failure in the
        // returned value, not an exception.
        mockBlobstoreToFailHeadFor(BLOB_LOGICAL_KEY, failureMessage);

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertFailedResult(result, attachment, containsString(failureMessage));
    }

    @Test
    public void shouldReportThrowOnHeadAsSoftFailure() throws Exception
    {
        String exceptionMessage = "Expected, thrown on head for test.";
        // Head throws directly instead of returning a failed promise. The test expects the
        // consumer to turn the exception into a KO result that carries the exception message.
        mockBlobstoreToThrowOnHead(BLOB_LOGICAL_KEY, new RuntimeException(exceptionMessage));

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertFailedResult(result, attachment, containsString(exceptionMessage));
    }

    @Test
    public void shouldReportFailedPutAsSoftFailure() throws Exception
    {
        String failureMessage = "Expected, fail on put for test.";
        // Head must report that the blob is absent so the consumer goes on to the put that is
        // stubbed to fail.
        mockBlobstoreToNotHaveBlob(BLOB_LOGICAL_KEY);
        mockBlobstoreToFailPutFor(BLOB_LOGICAL_KEY, failureMessage);

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertFailedResult(result, attachment, containsString(failureMessage));
    }

    @Test
    public void shouldReportThrowOnPutAsSoftFailure() throws Exception
    {
        String exceptionMessage = "Expected, thrown on put for test.";
        mockBlobstoreToNotHaveBlob(BLOB_LOGICAL_KEY);
        mockBlobstoreToThrowOnPut(BLOB_LOGICAL_KEY, new RuntimeException(exceptionMessage));

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, fileWithKnownContent);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertFailedResult(result, attachment, containsString(exceptionMessage));
    }

    @Test
    public void shouldReportMissingFileAsSoftFailure() throws Exception
    {
        // The store would accept the upload, so a KO result can only come from the missing file.
        // The failure message must name the file's path.
        mockBlobstoreToAcceptNewBlob(BLOB_LOGICAL_KEY, SHA1_OF_KNOWN_CONTENT);

        // A random UUID in a relative path makes it very unlikely that such a file exists in the
        // working directory.
        File nonExistentFile = new File("non-existent-path-" + UUID.randomUUID().toString());

        AttachmentInfo attachment = new AttachmentInfo(BLOB_LOGICAL_KEY, nonExistentFile);
        SingleAttachmentMigrationResult result = submitAndAwaitResult(sut, attachment);

        assertFailedResult(result, attachment, containsString(nonExistentFile.getPath()));
    }

    @Test
    public void shouldPassShutdownRequestToExecutor() throws Exception
    {
        ListeningExecutorService executor = mock(ListeningExecutorService.class);
        AttachmentConsumer sut = new AttachmentConsumer(blobstore, executor, config(false));
        // The mocked awaitTermination returns false by default, so this run also takes the
        // forceful branch. This test verifies only the graceful calls.
        sut.awaitTermination();

        verify(executor).shutdown();
        verify(executor).awaitTermination(anyLong(), isA(TimeUnit.class));
    }

    @Test
    public void shouldAttemptForcefulShutdownIfGracefulShutdownFails() throws Exception
    {
        ListeningExecutorService executor = mock(ListeningExecutorService.class);
        // Stubbing false here makes the result explicit, so this test does not depend on the
        // mock's default for boolean returns.
        when(executor.awaitTermination(anyLong(), isA(TimeUnit.class))).thenReturn(false);
        AttachmentConsumer sut = new AttachmentConsumer(blobstore, executor, config(false));
        sut.awaitTermination();

        verify(executor).shutdownNow();
    }

    private BoundedExecutorServiceWrapper executorService(final ListeningExecutorService executorService)
    {
        return new BoundedExecutorServiceWrapper.Builder()
                .withExecutorService(new Supplier<ListeningExecutorService>()
                {
                    @Override
                    public ListeningExecutorService get()
                    {
                        return executorService;
                    }
                })
                .build();
    }

    private void assertSuccessfulResult(SingleAttachmentMigrationResult result, AttachmentInfo attachmentInfo, String sha1)
    {
        // A successful result has no error message and carries the hash from the put response,
        // wrapped in some.
        assertResult(result, attachmentInfo, some(sha1), OK, false);
    }

    private void assertSkippedResult(SingleAttachmentMigrationResult result, AttachmentInfo attachmentInfo)
    {
        // A skipped result carries no hash, even though the store reported one from head.
        assertResult(result, attachmentInfo, Option.<String>none(), SKIPPED, false);
    }

    private void assertFailedResult(SingleAttachmentMigrationResult result, AttachmentInfo attachmentInfo, Matcher<String> errorMessageMatcher)
    {
        // Failed results carry no hash. getErrorMessage().get() below is safe only because
        // assertResult has already checked that the message is defined.
        assertResult(result, attachmentInfo, Option.<String>none(), KO, true);
        assertThat(result.getErrorMessage().get(), errorMessageMatcher);
    }

    private void assertResult(SingleAttachmentMigrationResult result, AttachmentInfo attachmentInfo, Option<String> sha1, SingleAttachmentMigrationResult.SingleMigrationState state, boolean hasErrorMessage)
    {
        // The reason text includes the error message, so an unexpected KO shows its cause in the
        // assertion failure.
        assertThat("Unexpected state with message: " + result.getErrorMessage(), result.getState(), equalTo(state));
        assertThat(result.getErrorMessage().isDefined(), is(hasErrorMessage));
        // Checks that the result refers to the same attachment that was submitted, compared with
        // equalTo.
        assertThat(result.getAttachment(), equalTo(attachmentInfo));
        assertThat(result.getHash(), equalTo(sha1));
    }

    /**
     * Submits one attachment and blocks until its result arrives. Any exception from the future
     * propagates and fails the test, instead of being reported as a KO result.
     */
    private SingleAttachmentMigrationResult submitAndAwaitResult(AttachmentConsumer sut, AttachmentInfo attachment)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        return sut.submit(attachment).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void mockBlobstoreToAcceptBlobUpdate(String logicalKey, String sha1)
    {
        // Matches a put for this key with any stream and any length, so the test does not depend
        // on the length the consumer passes.
        when(blobstore.put(eq(logicalKey), isA(InputStream.class), anyLong()))
                .thenReturn(this.<PutResult>honestResponseOf(PutResult.updated(sha1)));
    }

    private void mockBlobstoreToAcceptNewBlob(String logicalKey, String sha1)
    {
        // Stubs head as absent before stubbing put. A test that needs a different head response
        // must stub head again after calling this.
        mockBlobstoreToNotHaveBlob(logicalKey);
        when(blobstore.put(eq(logicalKey), isA(InputStream.class), anyLong()))
                .thenReturn(this.<PutResult>honestResponseOf(PutResult.created(sha1)));
    }

    private void mockBlobstoreToFailHeadFor(String logicalKey, String failureMessage)
    {
        // Stubbing head again for the same key replaces any earlier head stub, since Mockito uses
        // the most recent matching stub.
        when(blobstore.head(eq(logicalKey), isA(Access.class)))
                .thenReturn(headFailure(failureMessage));
    }

    private void mockBlobstoreToFailPutFor(String logicalKey, String errorMessage)
    {
        when(blobstore.put(eq(logicalKey), isA(InputStream.class), anyLong()))
                .thenReturn(putFailure(errorMessage));
    }

    private void mockBlobstoreToHaveBlob(String logicalKey, String hash)
    {
        // The stubbed head result carries the given hash. The consumer compares it with the file's
        // content to decide whether to skip.
        when(blobstore.head(eq(logicalKey), isA(Access.class)))
                .thenReturn(this.<Option<HeadResult>>honestResponseOf(Option.some(HeadResult.create(hash, 0L))));
    }

    private void mockBlobstoreToNotHaveBlob(String logicalKey)
    {
        // An empty Option on the right side means the store answered and has no blob under the
        // key.
        when(blobstore.head(eq(logicalKey), isA(Access.class)))
                .thenReturn(this.<Option<HeadResult>>honestResponseOf(Option.<HeadResult>none()));
    }

    private void mockBlobstoreToThrowOnHead(String logicalKey, Throwable t)
    {
        // The exception is thrown synchronously from head, before any promise exists.
        when(blobstore.head(eq(logicalKey), isA(Access.class)))
                .thenThrow(t);
    }

    private void mockBlobstoreToThrowOnPut(String logicalKey, Throwable t)
    {
        // Thrown as soon as put is called, so it covers the case where the failure happens before
        // a promise can be returned.
        when(blobstore.put(eq(logicalKey), isA(InputStream.class), anyLong()))
                .thenThrow(t);
    }

    /**
     * Builds an already-completed promise whose Either holds a Failure on the left. Its message()
     * returns the text that the test later looks for in the result.
     */
    private Promise<Either<Failure, Option<HeadResult>>> headFailure(final String failureMessage)
    {
        return Promises.promise(Either.<Failure, Option<HeadResult>>left(new Failure()
        {
            @Override
            public String message()
            {
                return failureMessage;
            }
        }));
    }

    private Promise<Either<Failure, PutResult>> putFailure(final String errorMessage)
    {
        // Uses the same pattern as headFailure, typed for put responses.
        return promise(Either.<Failure, PutResult>left(new Failure()
        {
            @Override
            public String message()
            {
                return errorMessage;
            }
        }));
    }

    /**
     * Wraps a value on the right side of an already-completed promise, which the tests use as the
     * success response.
     */
    private <T> Promise<Either<Failure, T>> honestResponseOf(T t)
    {
        return promise(Either.<Failure, T>right(t));
    }
}
