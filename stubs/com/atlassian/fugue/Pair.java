// Stand-in for the maker's functional library (com.atlassian.fugue), which is not available here:
// only the members that this project calls.
package com.atlassian.fugue;

public final class Pair<A, B>
{
    private final A left;
    private final B right;

    /**
     * Nulls pass here; fugue's Pair throws on null.
     */
    public Pair(A left, B right)
    {
        this.left = left;
        this.right = right;
    }

    public A left()
    {
        return left;
    }

    public B right()
    {
        return right;
    }
}
