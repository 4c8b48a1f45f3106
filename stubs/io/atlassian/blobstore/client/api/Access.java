// Stand-in for the maker's blob store client API (io.atlassian.blobstore.client.api), which is not
// available here: only the members that this project calls.
package io.atlassian.blobstore.client.api;

/**
 * How a read may be answered.
 */
public enum Access
{
    DEFAULT
}
