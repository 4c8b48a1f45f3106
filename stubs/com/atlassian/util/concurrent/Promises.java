// Stand-in for the maker's concurrency library (com.atlassian.util.concurrent), which is not
// available here: only the members that this project calls.
package com.atlassian.util.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutionException;

public final class Promises
{
    private Promises()
    {
    }

    public static <A> Promise<A> promise(A value)
    {
        return forListenableFuture(Futures.immediateFuture(value));
    }

    public static <A> Promise<A> forListenableFuture(ListenableFuture<A> future)
    {
        return new Wrapped<A>(future);
    }

    private static final class Wrapped<A> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<A> implements Promise<A>
    {
        Wrapped(ListenableFuture<A> delegate)
        {
            super(delegate);
        }

        @Override
        public A claim()
        {
            try
            {
                return get();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            catch (ExecutionException e)
            {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error)
                {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }

        @Override
        public <B> Promise<B> flatMap(final Function<? super A, Promise<B>> function)
        {
            return forListenableFuture(Futures.transformAsync(this, new AsyncFunction<A, B>()
            {
                @Override
                public ListenableFuture<B> apply(A input)
                {
                    return function.apply(input);
                }
            }, MoreExecutors.directExecutor()));
        }
    }
}
