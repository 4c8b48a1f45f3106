// Stand-in for the maker's functional library (com.atlassian.fugue), which is not available here:
// only the members that this project calls.
package com.atlassian.fugue;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Supplier;

import java.util.NoSuchElementException;

public final class Option<A>
{
    private static final Option<Object> NONE = new Option<Object>(null);

    private final A value;

    private Option(A value)
    {
        this.value = value;
    }

    public static <A> Option<A> some(A value)
    {
        if (value == null)
        {
            throw new NullPointerException("some(null)");
        }
        return new Option<A>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none()
    {
        return (Option<A>) NONE;
    }

    public boolean isDefined()
    {
        return value != null;
    }

    public A get()
    {
        if (value == null)
        {
            throw new NoSuchElementException("none().get()");
        }
        return value;
    }

    public <B> B fold(Supplier<? extends B> ifNone, Function<? super A, ? extends B> ifSome)
    {
        return value == null ? ifNone.get() : ifSome.apply(value);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Option && Objects.equal(value, ((Option<?>) o).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
