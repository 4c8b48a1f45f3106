// Stand-in for the maker's blob store client API (io.atlassian.blobstore.client.api), which is not
// available here: only the members that this project calls.
package io.atlassian.blobstore.client.api;

public final class PutResult
{
    private final String hash;
    private final boolean created;

    private PutResult(String hash, boolean created)
    {
        this.hash = hash;
        this.created = created;
    }

    public static PutResult created(String hash)
    {
        return new PutResult(hash, true);
    }

    public static PutResult updated(String hash)
    {
        return new PutResult(hash, false);
    }

    public String hash()
    {
        return hash;
    }

    @Override
    public String toString()
    {
        return (created ? "created(" : "updated(") + hash + ")";
    }
}
