// Stand-in for the maker's concurrency library (com.atlassian.util.concurrent), which is not
// available here: only the members that this project calls.
package com.atlassian.util.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Counts releases: phase p is passed once release() has been called more than p times.
 */
public class PhasedLatch
{
    private int releases = 0;

    public synchronized void release()
    {
        releases++;
        notifyAll();
    }

    public void awaitPhase(int phase) throws InterruptedException
    {
        synchronized (this)
        {
            while (releases <= phase)
            {
                wait();
            }
        }
    }

    public boolean awaitPhase(int phase, long timeout, TimeUnit unit) throws InterruptedException
    {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this)
        {
            while (releases <= phase)
            {
                long left = deadline - System.nanoTime();
                if (left <= 0)
                {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
            return true;
        }
    }
}
