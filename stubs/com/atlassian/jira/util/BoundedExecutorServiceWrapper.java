// Stand-in for the host's API (com.atlassian.jira.*), which the host hands to plug-ins and which is
// not available here: only the members that this project calls.
package com.atlassian.jira.util;

import java.util.concurrent.ExecutorService;

/**
 * Holds the executor service that its builder was given; nothing in this project submits to it.
 */
public class BoundedExecutorServiceWrapper
{
    private final ExecutorService executorService;

    private BoundedExecutorServiceWrapper(ExecutorService executorService)
    {
        this.executorService = executorService;
    }

    public static class Builder
    {
        private Supplier<? extends ExecutorService> executorService;

        public Builder withExecutorService(Supplier<? extends ExecutorService> executorService)
        {
            this.executorService = executorService;
            return this;
        }

        public BoundedExecutorServiceWrapper build()
        {
            return new BoundedExecutorServiceWrapper(executorService.get());
        }
    }
}
