// Stand-in for the maker's blob store client API (io.atlassian.blobstore.client.api), which is not
// available here: only the members that this project calls.
package io.atlassian.blobstore.client.api;

public final class HeadResult
{
    private final String hash;
    private final long size;

    private HeadResult(String hash, long size)
    {
        this.hash = hash;
        this.size = size;
    }

    public static HeadResult create(String hash, long size)
    {
        return new HeadResult(hash, size);
    }

    public String hash()
    {
        return hash;
    }

    @Override
    public String toString()
    {
        return "HeadResult(" + hash + ", " + size + " bytes)";
    }
}
