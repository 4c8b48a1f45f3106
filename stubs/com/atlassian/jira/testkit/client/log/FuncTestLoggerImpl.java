// Stand-in for the host's test kit (com.atlassian.jira.testkit.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.testkit.client.log;

public class FuncTestLoggerImpl implements FuncTestLogger
{
    @Override
    public void log(String message)
    {
        System.out.println(message);
    }
}
