/*
 * Serves fetch-results calls for a HiveServer2 operation by spreading fetch requests over extra
 * socket connections run as pooled tasks, then returns row sets to the caller strictly in
 * row-offset order. handleFetchResultsRequest first tops up the shared task queue through
 * attemptToSubmitMoreFetchRequests. It then waits on the operation's semaphore until the row set
 * whose start offset equals m_nextStartRowOffset heads m_orderedRowset, or until m_lastRowset
 * marks the end. State is shared through m_clientCtx and the per-operation
 * HiveMultiSocketFetchContext, always locked client context first, then operation context.
 * disconnect tears down the base connection and then stops the pool.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.AuthMech;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.core.ThreadPoolExecutorExt;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.utils.HiveHS2ClientUtils;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Hive Server 2 multi-socket fetch client.
 */
public class HS2MultiSocketFetchClient extends HS2Client
{
    /**
     * The thread pool executor that holds the multi-socket fetch handlers.
     */
    private ExecutorService m_threadPool;

    /**
     * The ExecutorService termination timeout in seconds.
     */
    private final long THREAD_POOL_TERMINATION_TIMEOUT_SECONDS = 60;

    /**
     * The number of initial fetch request to send.
     */
    private final int INITIAL_NUM_FETCH_REQUESTS = 2;

    /**
     * The context of the multi-socket fetch client.
     */
    private HiveMultiSocketFetchClientContext m_clientCtx;

    /**
     * Construct an instance of HS2MultiSocketFetchClient.
     *
     * @param settings the settings for the connection.
     * @param protocol the Thrift protocol implementation.
     * @param logger the object to use for logging.
     * @param warningListener the object to use for listening to warnings.
     */
    public HS2MultiSocketFetchClient(
            HiveJDBCSettings settings,
            TProtocol protocol,
            ILogger logger,
            IWarningListener warningListener) throws ErrorException {
        // The base constructor must run first so that m_settings and m_logger, used just below,
        // are set.
        super(settings, protocol, logger, warningListener);

        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logFunctionEntrance(m_logger);
        }

        // One client context is created per client and passed to every handler this client
        // submits, so the task queue, the idle-handler semaphore and the fetcher count are shared
        // by all operations run through this client.
        m_clientCtx = new HiveMultiSocketFetchClientContext();

        // With zero core threads and a SynchronousQueue, a submitted handler is passed to a thread
        // rather than queued. The pool's own maximum is Integer.MAX_VALUE, so the real cap on
        // handlers is m_maxNumMultiSocketFetchHandlers, applied in
        // attemptToSubmitMoreFetchRequests.
        m_threadPool = new ThreadPoolExecutorExt(
                0,
                Integer.MAX_VALUE,
                0, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    /**
     * Assigns the given HiveServer2BaseBuffer to the given RowsetBuffer.
     *
     * @param rowset the RowsetBuffer to be assigned to.
     * @param newBuffer the src buffer.
     */
    private void assignBuffer(RowsetBuffer<HiveServer2BaseBuffer> rowset, HiveServer2BaseBuffer newBuffer) {
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logFunctionEntrance(m_logger);
        }

        // The old buffer is closed only when a different buffer replaces it. If the same
        // RowsetBuffer is handed m_lastRowset or m_hs2BufferWithError on two calls in a row, the
        // buffer being kept is not closed under the caller.
        if (newBuffer != rowset.m_buffer) {
            if (null != rowset.m_buffer) {
                rowset.m_buffer.close();
            }
            rowset.m_buffer = newBuffer;
        }
    }

    /**
     * Returns the next row set in offset order, the end-of-results row set, or a buffer carrying
     * server warnings and errors. A recorded fetch exception is rethrown instead. It may block for
     * several rounds, each waiting for a semaphore permit and then re-reading the shared state
     * under both locks, until a decision can be made.
     */
    @Override
    protected void handleFetchResultsRequest(
            RowsetBuffer<HiveServer2BaseBuffer> rowset,
            HiveOperationContext requestContext) throws Throwable {

        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logFunctionEntrance(m_logger);
        }

        // Per-operation state also reached by the submitted handlers through m_clientCtx; every
        // read or write below happens while holding this object's lock.
        HiveMultiSocketFetchContext multiSocketFetchCtx = requestContext.m_multiSocketFetchCtx;
        // Stays null unless the wait loop removes the head of m_orderedRowset; the check after the
        // loop depends on this.
        HiveServer2BaseBuffer hs2Buffer = null;

        // Submits more fetch requests if needed.
        if (attemptToSubmitMoreFetchRequests(requestContext)) {
            // Returns buffer with warnings and errors
            assignBuffer(rowset, multiSocketFetchCtx.m_hs2BufferWithError);
            // A true result means a warnings buffer is stored and goes back in place of rows; a
            // stored exception would already have been thrown inside the call.
            return;
        }

        // Checks whether the end of the result set has already been reached.
        boolean keepWaiting = true;
        // Fast path taken before any waiting: with nothing cached and no request pending, the end
        // of results or an inconsistent state can be reported without blocking on the semaphore.
        synchronized (m_clientCtx) {
            synchronized (multiSocketFetchCtx) {
                if (multiSocketFetchCtx.m_orderedRowset.isEmpty()) {

                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                        LogUtilities.logDebug(
                                "The row set cache is currently empty.",
                                m_logger);

                        HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                    }

                    if (0 == multiSocketFetchCtx.m_numPendingFetchRequests) {

                        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                            LogUtilities.logDebug(
                                    "There are no more pending fetch requests.",
                                    m_logger);

                            HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                        }

                        // m_lastRowset is never cleared here, so once the end is reached every
                        // later call returns that same buffer again.
                        if (null != multiSocketFetchCtx.m_lastRowset) {

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                LogUtilities.logDebug(
                                        "The end of the result set has been reached. Returning the last row set.",
                                        m_logger);

                                HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                            }

                            assignBuffer(rowset, multiSocketFetchCtx.m_lastRowset);
                            // Due to the nature of lastRowset, it is redundant to check for warnings and errors.
                            return;
                        } else {
                            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                    HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                    "There are no more pending fetch requests, but the last row set has not been reached.");

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                LogUtilities.logError(e, m_logger);

                                HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                            }
                            // Only the first failure is kept, so later calls rethrow the original
                            // cause through handleFetchError rather than this follow-up error.
                            if (null == multiSocketFetchCtx.m_fetchException) {
                                multiSocketFetchCtx.m_fetchException = e;
                            }
                            // The client context is asked to remove this operation's tasks before
                            // the error leaves this method.
                            m_clientCtx.removeAllTasks(requestContext);
                            throw e;
                        }
                    }
                }
            }
        }

        // Each pass waits for one permit and then re-examines the shared state under both locks; a
        // permit does not promise that the next row set in order has arrived.
        while (keepWaiting) {

            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                LogUtilities.logDebug("Started waiting for one or more pending fetch requests to complete.", m_logger);

                HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
            }

            boolean acquired = true;
            int rowsetSemaphoreTimeout = m_settings.m_multiSocketFetchRowsetSemaphoreTimeout;
            // A timeout of 0 means wait with no limit. Otherwise tryAcquire waits that many
            // milliseconds, for example 5000 waits up to five seconds. A timeout does not fail the
            // call: the state is re-checked below, and the loop waits again if requests are still
            // pending.
            if (0 == rowsetSemaphoreTimeout) {
                multiSocketFetchCtx.m_fetchedRowsetSemaphore.acquire();

                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                    LogUtilities.logDebug("Successfully acquired m_fetchedRowsetSemaphore.", m_logger);

                    HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                }
            } else {
                acquired = multiSocketFetchCtx.m_fetchedRowsetSemaphore.tryAcquire(
                        rowsetSemaphoreTimeout,
                        TimeUnit.MILLISECONDS);

                if (acquired) {

                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                        LogUtilities.logDebug("Successfully acquired m_fetchedRowsetSemaphore.", m_logger);

                        HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                    }
                } else {

                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                        LogUtilities.logDebug("Timed out when acquiring m_fetchedRowsetSemaphore.", m_logger);

                        HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                    }
                }
            }

            synchronized (m_clientCtx) {
                synchronized (multiSocketFetchCtx) {
                    // Errors are checked before rows on every pass, so a failure on any socket
                    // ends the wait even while earlier row sets are still cached.
                    if (handleFetchError(multiSocketFetchCtx)) {
                        // Returns buffer with warnings and errors
                        assignBuffer(rowset, multiSocketFetchCtx.m_hs2BufferWithError);
                        return;
                    }

                    if (multiSocketFetchCtx.m_orderedRowset.isEmpty()) {

                        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                            LogUtilities.logDebug(
                                    "The row set cache is currently empty.",
                                    m_logger);

                            HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                        }

                        // Nothing cached and nothing pending is the same end-or-inconsistency
                        // choice as the fast path above, now reached after a wait.
                        if (0 == multiSocketFetchCtx.m_numPendingFetchRequests) {

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                LogUtilities.logDebug(
                                        "There are no more pending fetch requests.",
                                        m_logger);
                            }

                            if (null != multiSocketFetchCtx.m_lastRowset) {

                                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                    LogUtilities.logDebug(
                                            "The end of the result set has been reached. Returning the last row set.",
                                            m_logger);

                                    HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                                }

                                assignBuffer(rowset, multiSocketFetchCtx.m_lastRowset);
                                // Due to the nature of lastRowset, it is redundant to check for warnings and errors.
                                return;
                            } else {
                                ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                        HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                        "There are no more pending fetch requests, but the last row set has not been reached.");

                                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                    LogUtilities.logError(e, m_logger);

                                    HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                                }
                                if (null == multiSocketFetchCtx.m_fetchException) {
                                    multiSocketFetchCtx.m_fetchException = e;
                                }
                                m_clientCtx.removeAllTasks(requestContext);
                                throw e;
                            }
                        } else if (multiSocketFetchCtx.m_numPendingFetchRequests > 0) {

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                LogUtilities.logDebug(
                                        "Will wait for more results to be fetched. Pending requests: " + multiSocketFetchCtx.m_numPendingFetchRequests,
                                        m_logger);

                                HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                            }
                        } else {
                            // A negative pending count breaks the counting rules, so the operation
                            // is failed rather than waiting.
                            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                    HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                    "Pending requests is less than zero.");

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                LogUtilities.logError(e, m_logger);

                                HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                            }
                            if (null == multiSocketFetchCtx.m_fetchException) {
                                multiSocketFetchCtx.m_fetchException = e;
                            }
                            m_clientCtx.removeAllTasks(requestContext);
                            throw e;
                        }
                    } else {
                        // Row sets can complete out of order, so only the one starting at the
                        // expected offset may be returned. The list is relied on to be in
                        // ascending start offset, so only its head is compared. Example: next
                        // offset 0 with a head starting at 1000 means the first block has not
                        // arrived yet, and the loop keeps waiting.
                        if (multiSocketFetchCtx.m_nextStartRowOffset == multiSocketFetchCtx.m_orderedRowset.get(0).
                                getHiveServer2Buffer().getResults().getStartRowOffset()) {

                            hs2Buffer = multiSocketFetchCtx.m_orderedRowset.remove(0);
                            // The expected offset moves past the rows just taken; for example,
                            // offset 0 plus a 1000-row set makes the next expected start 1000.
                            multiSocketFetchCtx.m_nextStartRowOffset += HiveHS2ClientUtils.getNumRows(
                                    hs2Buffer.getHiveServer2Buffer().getResults(), m_logger);
                            // A row set that arrived before the one just taken had its permit spent
                            // by a wait; when it is next, its permit is given back for the next call.
                            if (!multiSocketFetchCtx.m_orderedRowset.isEmpty() && multiSocketFetchCtx.m_nextStartRowOffset
                                    == multiSocketFetchCtx.m_orderedRowset.get(0).getHiveServer2Buffer().getResults().getStartRowOffset()) {
                                multiSocketFetchCtx.m_fetchedRowsetSemaphore.release();
                            }

                            // Clearing this flag is the only way the loop ends without a return or
                            // a throw, and it happens only after hs2Buffer is set.
                            keepWaiting = false;

                            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                LogUtilities.logDebug(
                                        "The next row set has been retreived and will be returned." + multiSocketFetchCtx.m_numPendingFetchRequests,
                                        m_logger);

                                HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                            }
                        } else {
                            // The head is not next in order and no request is outstanding, so the
                            // gap in offsets can no longer be filled.
                            if (0 == multiSocketFetchCtx.m_numPendingFetchRequests) {
                                // There should be a next RowSet or lastRowset.
                                ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                        HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                        "There are no more pending fetch requests, but the next row set has not been reached.");

                                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                    LogUtilities.logError(e, m_logger);

                                    HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                                }
                                if (null == multiSocketFetchCtx.m_fetchException) {
                                    multiSocketFetchCtx.m_fetchException = e;
                                }
                                m_clientCtx.removeAllTasks(requestContext);
                                throw e;
                            } else {
                                // Pending requests may still deliver the missing row set, so the
                                // loop waits again.
                                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                                    LogUtilities.logDebug(
                                            "Will wait for the next row to be fetched. Pending requests: " + multiSocketFetchCtx.m_numPendingFetchRequests,
                                            m_logger);

                                    HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Taking a row set frees one place in the per-operation budget of pending plus cached
        // requests, so the refill happens before the row set is handed back.
        if (null != hs2Buffer) {

            // Submits more fetch requests if needed.
            if (attemptToSubmitMoreFetchRequests(requestContext)) {
                // Returns buffer with warnings and errors
                assignBuffer(rowset, multiSocketFetchCtx.m_hs2BufferWithError);
                return;
            }

        } else {
            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                    "There should have been a TFetchResultsResp, but none is available.");

            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                LogUtilities.logError(e, m_logger);

                HiveHS2ClientUtils.logOperationHandle(requestContext, m_logger);
            }
            // Only the operation lock is taken here because only m_fetchException is written.
            synchronized (multiSocketFetchCtx) {
                if (null == multiSocketFetchCtx.m_fetchException) {
                    multiSocketFetchCtx.m_fetchException = e;
                }
            }
            m_clientCtx.removeAllTasks(requestContext);
            throw e;
        }

        // Returns the fetch output.
        assignBuffer(rowset, hs2Buffer);
    }

    /**
     * Gets the error in the HiveMultiSocketFetchContext, if any.
     *
     * @param context the HiveMultiSocketFetchContext for the fetch.
     * @return whether there is an error to return.
     */
    private boolean handleFetchError(HiveMultiSocketFetchContext context) throws Throwable {

        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logFunctionEntrance(m_logger);
        }

        // Callers hold both locks. The stored exception is thrown on every call that reaches this
        // point, so once any fetch for the operation fails, each later fetch call fails with that
        // same cause.
        if (null != context.m_fetchException) {
            throw context.m_fetchException;
        }

        // Nothing here clears the warnings buffer, so once it is set, true keeps being returned
        // and callers keep returning that buffer.
        return null != context.m_hs2BufferWithError;
    }

    /**
     * Submit more fetch requests if needed.
     * @throws Throwable if there is a fetch error.
     */
    private boolean attemptToSubmitMoreFetchRequests(HiveOperationContext context) throws Throwable {

        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logFunctionEntrance(m_logger);
        }

        // Holds both locks for the whole decision, so the budget, the handler count and the queue
        // all change together. This method only adds work: it spawns handlers up to the
        // client-wide cap and queues one task per request the operation may still send.
        synchronized (m_clientCtx) {

            HiveMultiSocketFetchContext multiSocketFetchCtx = context.m_multiSocketFetchCtx;

            synchronized (multiSocketFetchCtx) {

                if (handleFetchError(multiSocketFetchCtx)) {
                    // Returns buffer with warnings and errors.
                    return true;
                }

                // Once the last row set is known, no further requests are queued. Otherwise the
                // budget is the per-operation maximum minus pending and cached row sets; for
                // example, a maximum of 8 with 3 pending and 2 cached allows 3 more.
                if (null == multiSocketFetchCtx.m_lastRowset) {

                    // The number of fetch requests that can still be sent for this operation.
                    int numFetchTasksToRequest = m_settings.m_maxNumMultiSocketFetchRowsetPerOperation
                            - multiSocketFetchCtx.m_numPendingFetchRequests
                            - multiSocketFetchCtx.m_orderedRowset.size();

                    // Ensures that the number of fetch tasks to request is valid.
                    if (0 > numFetchTasksToRequest) {
                        // Error
                        ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                "Number of fetch tasks to request is negative.");

                        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                            LogUtilities.logError(e, m_logger);

                            HiveHS2ClientUtils.logOperationHandle(context, m_logger);
                        }
                        m_clientCtx.removeAllTasks(context);
                        throw e;
                    }

                    // Limits the number of fetch requests sent the first time.
                    if (!multiSocketFetchCtx.m_isFirstFetchRequestSent) {
                        // The first call for an operation sends at most two requests, so a maximum
                        // of 8 on a fresh operation yields 2. The flag lets later calls use the
                        // full remaining budget.
                        numFetchTasksToRequest = Math.min(numFetchTasksToRequest, INITIAL_NUM_FETCH_REQUESTS);
                        multiSocketFetchCtx.m_isFirstFetchRequestSent = true;
                    }

                    // Spawns the multi-socket fetch handlers.
                    int numHandlersToSpawn = Math.min(
                            numFetchTasksToRequest,
                            m_settings.m_maxNumMultiSocketFetchHandlers - m_clientCtx.m_numFetchers);

                    // Ensures that the number of handlers to spawn is valid.
                    if (0 > numHandlersToSpawn) {
                        // Error
                        ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                                "Number of handlers to spawn is negative.");

                        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                            LogUtilities.logError(e, m_logger);

                            HiveHS2ClientUtils.logOperationHandle(context, m_logger);
                        }
                        m_clientCtx.removeAllTasks(context);
                        throw e;
                    }

                    // The number of new handlers never exceeds the number of new tasks, and it is
                    // capped by the client-wide limit minus handlers already counted. For example,
                    // a limit of 4 with 3 fetchers and 2 new tasks spawns one handler; the other
                    // task waits in the shared queue. Each handler gets its own new transport,
                    // wrapped through createHS2ClientWrapper, and a reference to this client.
                    for (int i = 0; numHandlersToSpawn > i; i++) {

                        m_threadPool.submit(
                                new HiveMultiSocketFetchHandler(m_settings, m_clientCtx,
                                        createHS2ClientWrapper(
                                                new TBinaryProtocol(
                                                        HiveServer2ClientFactory.createTransport(m_settings,
                                                                m_warningListener.getMessageSource(), m_warningListener.getLocale(), m_logger))),
                                        this,
                                        m_logger));
                    }

                    // The same request object is queued once per task, and any start offset set on
                    // it is removed before queuing.
                    if (context.m_fetchResultsReq.isSetStartRowOffset()) {
                        context.m_fetchResultsReq.unsetStartRowOffset();
                    }

                    // Adds the tasks to the fetch task queue.
                    for (int i = 0; numFetchTasksToRequest > i; i++) {
                        // The same operation context is queued once per request, with one
                        // idle-handler permit released per entry, so queue entries and permits
                        // grow by the same count.
                        m_clientCtx.m_fetchTasks.add(context);
                        m_clientCtx.m_idleHandlerSemaphore.release();
                    }

                    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                        LogUtilities.logDebug("Fetch to request: " + numFetchTasksToRequest + " Handlers created: " + numHandlersToSpawn,
                                m_logger);

                        HiveHS2ClientUtils.logOperationHandle(context, m_logger);
                    }

                    // Counters change while both locks are still held, so the next budget
                    // computation sees the tasks just queued.
                    multiSocketFetchCtx.m_numPendingFetchRequests += numFetchTasksToRequest;
                    m_clientCtx.m_numFetchers += numHandlersToSpawn;
                }

                // False is returned both after queuing work and when m_lastRowset is already set;
                // the caller then goes on to read cached rows.
                return false;
            }
        }
    }

    /**
     * Every handler connection is built through this override, so OAuth 2.0 and SAML 2.0
     * connections fail when handlers are spawned, and the exception propagates out of
     * attemptToSubmitMoreFetchRequests.
     */
    @Override
    protected HS2ClientWrapper createHS2ClientWrapper(TProtocol protocol) throws ErrorException {

        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logFunctionEntrance(m_logger);
        }

        if (m_settings.m_authMech == AuthMech.OAUTH_2 || m_settings.m_authMech == AuthMech.SAML_2_0) {
            ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                    "Multi-socket fetch feature does not support OAuth and SAML connections.");

            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                LogUtilities.logError(e, m_logger);
            }
            throw e;
        } else {
            return super.createHS2ClientWrapper(protocol);
        }
    }

    @Override
    public void disconnect() throws ErrorException {

        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logFunctionEntrance(m_logger);
        }

        // Base connection teardown runs first; shutdownNow then interrupts handler threads still
        // blocked on their own sockets, also when the teardown fails.
        try {
            super.disconnect();
        } finally {
            m_threadPool.shutdownNow();
        }

        // The caller waits up to sixty seconds for interrupted handler threads to finish. If any
        // are still running, an error is thrown instead of returning quietly.
        try {
            if (!m_threadPool.awaitTermination(THREAD_POOL_TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                        "Thread pool did not terminate gracefully within timeout. There might be some hanging connections.");

                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                    LogUtilities.logError(e, m_logger);
                }
                throw e;
            }
        } catch (InterruptedException e) {
            // If this thread is interrupted while waiting, the pool is interrupted again. The
            // thread's interrupt flag is then set back so callers up the stack can still see it.
            m_threadPool.shutdownNow();

            // Restore interrupted state...
            Thread.currentThread().interrupt();

            ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                    "Fetch client has been interrupted. There might be some hanging connections.");

            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                LogUtilities.logError(ee, m_logger);
            }
            throw ee;
        }
    }
}
