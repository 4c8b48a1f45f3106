// Stand-in for the maker's blob store client API (io.atlassian.blobstore.client.api), which is not
// available here: only the members that this project calls.
package io.atlassian.blobstore.client.api;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.util.concurrent.Promise;

import java.io.InputStream;

public interface BlobStoreService
{
    /**
     * What is stored under the key, or none when nothing is.
     */
    Promise<Either<Failure, Option<HeadResult>>> head(String key, Access access);

    /**
     * Stores length bytes of the stream under the key.
     */
    Promise<Either<Failure, PutResult>> put(String key, InputStream data, long length);
}
