package io.atlassian.blobstore.migration.events;

import io.atlassian.blobstore.migration.rest.MigrationResult;

/**
 * Published when a migration run ends, with the state it ended in.
 */
public class MigrationCompletedEvent
{
    private final MigrationResult.MigrationState state;

    /**
     * Carries only the final state; the counts and message are kept in the manager's results.
     */
    public MigrationCompletedEvent(MigrationResult.MigrationState state)
    {
        this.state = state;
    }

    public MigrationResult.MigrationState getState()
    {
        return state;
    }

    @Override
    public String toString()
    {
        return "MigrationCompletedEvent(" + state + ")";
    }
}
