// Stand-in for the host's API (com.atlassian.jira.*), which the host hands to plug-ins and which is
// not available here: only the members that this project calls.
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CollectionEnclosedIterable<T> implements EnclosedIterable<T>
{
    private final List<T> items;

    private CollectionEnclosedIterable(Collection<T> items)
    {
        this.items = new ArrayList<T>(items);
    }

    public static <T> EnclosedIterable<T> from(Collection<T> items)
    {
        return new CollectionEnclosedIterable<T>(items);
    }

    @Override
    public Iterator<T> iterator()
    {
        return items.iterator();
    }
}
