// Stand-in for the remote blob store server, which can't be had here: a BlobStoreService that keeps
// each blob as a file in a local directory.
package standin.blobstore;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.google.common.io.Files;

import io.atlassian.blobstore.client.api.Access;
import io.atlassian.blobstore.client.api.BlobStoreService;
import io.atlassian.blobstore.client.api.Failure;
import io.atlassian.blobstore.client.api.HeadResult;
import io.atlassian.blobstore.client.api.PutResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.StandardCopyOption;

public class DirectoryBlobStore implements BlobStoreService
{
    private final File directory;

    public DirectoryBlobStore(File directory)
    {
        this.directory = directory;
    }

    @Override
    public Promise<Either<Failure, Option<HeadResult>>> head(String key, Access access)
    {
        // Runs on the calling thread and answers a completed promise, where a remote store's
        // promise completes once the server answers; the access argument is not read.
        try
        {
            File blob = file(key);
            Option<HeadResult> result = blob.isFile()
                    ? Option.some(HeadResult.create(Files.hash(blob, Hashing.sha1()).toString(), blob.length()))
                    : Option.<HeadResult>none();
            return Promises.promise(Either.<Failure, Option<HeadResult>>right(result));
        }
        catch (IOException e)
        {
            return Promises.promise(Either.<Failure, Option<HeadResult>>left(failure(e)));
        }
    }

    /**
     * Writes the stream to a temporary file, then moves it in place of the key's blob.
     */
    @Override
    public Promise<Either<Failure, PutResult>> put(String key, InputStream data, long length)
    {
        File temporary = null;
        try
        {
            File blob = file(key);
            temporary = File.createTempFile("put-", ".tmp", directory);
            HashingInputStream hashing = new HashingInputStream(Hashing.sha1(), data);
            // The length argument is not used: the whole stream is stored, where the service
            // stores length bytes.
            java.nio.file.Files.copy(hashing, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String hash = hashing.hash().toString();
            boolean existed = blob.exists();
            java.nio.file.Files.move(temporary.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Promises.promise(Either.<Failure, PutResult>right(existed ? PutResult.updated(hash) : PutResult.created(hash)));
        }
        catch (IOException e)
        {
            if (temporary != null)
            {
                temporary.delete();
            }
            return Promises.promise(Either.<Failure, PutResult>left(failure(e)));
        }
    }

    /**
     * The file that holds the key's blob; it may not exist.
     */
    public File file(String key) throws UnsupportedEncodingException
    {
        return new File(directory, URLEncoder.encode(key, "UTF-8"));
    }

    private static Failure failure(final IOException e)
    {
        return new Failure()
        {
            @Override
            public String message()
            {
                return String.valueOf(e);
            }
        };
    }
}
