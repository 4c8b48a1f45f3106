// Stand-in for the maker's concurrency library (com.atlassian.util.concurrent), which is not
// available here: only the members that this project calls.
package com.atlassian.util.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

public interface Promise<A> extends ListenableFuture<A>
{
    /**
     * Waits for the value; a failure is rethrown as it was thrown when unchecked, else wrapped.
     */
    A claim();

    <B> Promise<B> flatMap(Function<? super A, Promise<B>> function);
}
