// Stand-in for the maker's event API (com.atlassian.event.api), which the host hands to plug-ins:
// only the members that this project calls.
package com.atlassian.event.api;

public interface EventPublisher
{
    void publish(Object event);
}
