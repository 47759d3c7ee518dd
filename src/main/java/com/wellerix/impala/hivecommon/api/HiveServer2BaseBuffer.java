package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * A block of rows received in one FetchResults response. Rows are 0-based within the block and
 * are read after parseRow has positioned the buffer on them.
 */
public abstract class HiveServer2BaseBuffer
{
    protected ILogger m_logger;

    protected HiveJDBCSettings m_settings;

    protected TFetchResultsResp m_fetchResultsResp;

    protected int m_numRows = 0;

    protected boolean m_isBufferInitialized = false;

    protected HiveServer2BaseBuffer(ILogger logger, HiveJDBCSettings settings)
    {
        m_logger = logger;
        m_settings = settings;
    }

    public void setHiveServer2Buffer(TFetchResultsResp fetchResultsResp)
    {
        m_fetchResultsResp = fetchResultsResp;
        // A new response must be counted and prepared again, so clearing the flag makes the next
        // initializeBuffer redo both steps.
        m_isBufferInitialized = false;
    }

    public TFetchResultsResp getHiveServer2Buffer()
    {
        return m_fetchResultsResp;
    }

    /**
     * Counts the rows and prepares the block, once per response; leaves the buffer on row 0.
     */
    public void initializeBuffer() throws ErrorException
    {
        if (!m_isBufferInitialized)
        {
            setNumRows();
            handleInitializeBuffer();
            // The flag is set only after both steps succeed, so a failure leaves the buffer to be
            // initialized again on the next call.
            m_isBufferInitialized = true;
        }
    }

    public void close()
    {
        m_fetchResultsResp = null;
        // After close the buffer holds zero rows, so isGetNextBuffer is true for every row index.
        m_numRows = 0;
    }

    public int getNumRowsInBuffer()
    {
        return m_numRows;
    }

    /**
     * @return True if the row (0-based) is not in this block.
     */
    public boolean isGetNextBuffer(int rowIndex) throws ErrorException
    {
        // An index equal to m_numRows is already past the last row; with zero rows, every index
        // asks for the next buffer.
        return rowIndex >= m_numRows;
    }

    public abstract void setNumRows() throws ErrorException;

    protected abstract void handleInitializeBuffer() throws ErrorException;

    public abstract int getNumColumns();

    public abstract void parseRow(int rowIndex) throws ErrorException;

    /**
     * Puts the value of a column (0-based) of the current row into output.
     *
     * @param maxLength The most characters or bytes to get from offsetInData, -1 for all.
     * @return True if the value was truncated.
     */
    public abstract boolean getData(
        int columnIndex,
        long offsetInData,
        long maxLength,
        DataWrapper output,
        int index,
        short sqlType,
        String operation,
        HiveJDBCSettings settings) throws ErrorException;

    public abstract DataWrapper getDataWrapper(int columnIndex) throws ErrorException;
}
