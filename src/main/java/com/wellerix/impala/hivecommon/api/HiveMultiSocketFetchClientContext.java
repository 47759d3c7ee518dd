package com.wellerix.impala.hivecommon.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The context of one multi-socket fetch client: its queue of fetch tasks and its handlers.
 */
public class HiveMultiSocketFetchClientContext
{
    /**
     * One entry per requested fetch; the same operation context may be queued several times.
     */
    public List<HiveOperationContext> m_fetchTasks = new ArrayList<HiveOperationContext>();

    /**
     * Released once per queued task, so an idle handler wakes up for it.
     */
    public Semaphore m_idleHandlerSemaphore = new Semaphore(0);

    /**
     * The number of live fetch handlers.
     */
    public int m_numFetchers = 0;

    /**
     * Removes every queued task of the operation, and takes them off its pending count.
     */
    public synchronized void removeAllTasks(HiveOperationContext context)
    {
        // The operation's pending count drops by exactly the number of entries removed, since one
        // operation may be queued several times.
        int removed = 0;
        for (Iterator<HiveOperationContext> it = m_fetchTasks.iterator(); it.hasNext();)
        {
            // Matches by identity, not equals().
            if (it.next() == context)
            {
                it.remove();
                ++removed;
            }
        }
        // Takes the operation's fetch lock while holding this one, so other code must take the two
        // locks in the same order.
        synchronized (context.m_multiSocketFetchCtx)
        {
            context.m_multiSocketFetchCtx.m_numPendingFetchRequests -= removed;
        }
    }
}
