package com.wellerix.impala.hivecommon.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The context of the Hive multi-socket fetch operation.
 */
public class HiveMultiSocketFetchContext
{
    /**
     * The list of completed row set responses in ascending order.
     */
    public List<HiveServer2BaseBuffer> m_orderedRowset;

    /**
     * The semaphore used to block the fetch client while waiting for
     * the next row to be fetched asynchronously.
     */
    public Semaphore m_fetchedRowsetSemaphore;

    /**
     * When a TFetchResultResp has errors and warnings, construct a HiveServer2BaseBuffer from it.
     */
    public HiveServer2BaseBuffer m_hs2BufferWithError;

    /**
     * The number of pending fetch requests.
     */
    public int m_numPendingFetchRequests;

    /**
     * The fetch error that occurred for the multi-socket fetch operation.
     */
    public Throwable m_fetchException;

    /**
     * The offset of the next row from the ResultSet.
     */
    public long m_nextStartRowOffset;

    /**
     * The last row set response.
     */
    public HiveServer2BaseBuffer m_lastRowset;

    /**
     * Denotes whether the first fetch request has been sent.
     */
    public boolean m_isFirstFetchRequestSent;

    /**
     * Constructs the context for Hive multi-socket fetch.
     */
    public HiveMultiSocketFetchContext() {
        m_orderedRowset = new ArrayList<HiveServer2BaseBuffer>();

        // Starts with no permits, so the client blocks until a handler releases one for a
        // completed response.
        m_fetchedRowsetSemaphore = new Semaphore(0);

        m_hs2BufferWithError = null;

        m_numPendingFetchRequests = 0;

        m_fetchException = null;

        // The first row set is expected to start at offset 0.
        m_nextStartRowOffset = 0;

        m_lastRowset = null;

        m_isFirstFetchRequestSent = false;
    }
}
