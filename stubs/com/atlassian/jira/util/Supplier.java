// Stand-in for the host's API (com.atlassian.jira.*), which the host hands to plug-ins and which is
// not available here: only the members that this project calls.
package com.atlassian.jira.util;

public interface Supplier<T>
{
    T get();
}
