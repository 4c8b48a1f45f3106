// Stand-in for the maker's functional library (com.atlassian.fugue), which is not available here:
// only the members that this project calls.
package com.atlassian.fugue;

public final class Either<L, R>
{
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft)
    {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value)
    {
        return new Either<L, R>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value)
    {
        return new Either<L, R>(null, value, false);
    }

    public boolean isLeft()
    {
        return isLeft;
    }

    public L getLeft()
    {
        return left;
    }

    public R getRight()
    {
        return right;
    }
}
