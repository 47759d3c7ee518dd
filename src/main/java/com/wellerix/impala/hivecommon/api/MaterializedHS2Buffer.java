package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Decorator class which eagerly materializes the rows of the wrapped buffer and
// internally caches them in a list. Rows are then served forward-only.
public class MaterializedHS2Buffer extends HS2Buffer {

    /* Hs2 buffer used to materialize the row. */
    private HS2Buffer m_wrappedHS2Buffer;
    // Context for calling other protected methods of m_wrappedHS2Buffer
    private HiveOperationContext m_context;

    // Iterator over the list of materialized rows.
    private Iterator<DataWrapper[]> m_rowIter;
    // The current row that is parsed in the buffer.
    private DataWrapper[] m_currRow;
    /**
     * Object form of each materialized row, kept in step with m_currRow by advancing
     * m_rowObjectIter alongside m_rowIter.
     */
    private Object[] m_currRowObjects;
    private Iterator<Object[]> m_rowObjectIter;
    /**
     * Index of the row m_currRow holds; parseRow only accepts this index or the next one.
     */
    private int m_currRowParsedInBuffer = 0;

    // True if rows in this buffer have been materialized.
    private boolean m_isMaterialized = false;


    /**
     * Constructor
     *
     * @param logger
     * @param settings
     * @param wrappedBuffer Hs2 buffer to be materialized.
     * @param context Data for calling protected methods of HS2Buffer
     */
    MaterializedHS2Buffer(
            ILogger logger,
            HiveJDBCSettings settings,
            HS2Buffer wrappedBuffer,
            HiveOperationContext context) {
        super(logger, settings);
        m_context = context;
        m_wrappedHS2Buffer = wrappedBuffer;
    }

    /**
     * Get the data and DataWrapper at specified column of the current row.
     *
     * @param columnIndex
     * @param offsetInData
     * @param maxLength The maxLength of data to get.
     *                  Set to -1 for streaming LOB.
     * @return Returns true if any of the data required to be retrieved was truncated.
     * @throws com.wellerix.impala.support.exceptions.ErrorException
     */
    public boolean getData(
            int columnIndex,
            long offsetInData,
            long maxLength,
            DataWrapper output,
            int index,
            short sqlType,
            String operation,
            HiveJDBCSettings settings) throws ErrorException {
        // Before materialization finishes, every read goes straight to the wrapped buffer,
        // including the reads handleInitializeBuffer makes while it fills the cache.
        if (!m_isMaterialized) {
            return m_wrappedHS2Buffer.getData(
                    columnIndex,
                    offsetInData,
                    maxLength,
                    output,
                    index,
                    sqlType,
                    operation,
                    settings);
        }
        // Null here means the materialized row set has no rows, so there is nothing to read.
        if (null == m_currRow) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                    new String[] { "Cannot get data from an empty row set." });
        }
        // columnIndex is not range checked; an index outside 0 to getNumColumns() - 1 throws
        // ArrayIndexOutOfBoundsException.
        DataWrapper columnData = m_currRow[columnIndex];
        // A null value is copied as is and never counts as truncated, whatever sqlType was asked
        // for.
        if (columnData.isNull()) {
            output.copyData(columnData);
            return false;
        }

        switch (sqlType) { 
        case Types.BINARY:
        case Types.CHAR:
        case Types.VARCHAR:
            // If offsetInData is 0 and maxLength is -1, that means the caller is not
            // interested on truncation info, and is interested in the whole data.
            // In this case, the output DataWrapper can be given the entire data, and it's
            // responsibility to do the necessary operations for retrieving the data
            if (0 == offsetInData && -1 == maxLength) {
                // The cached wrapper already holds the full value, because materialization read
                // every column with offset 0 and length -1.
                output.copyData(columnData);
                return false;
            }
            try {
                boolean wasDataTruncated = false;
                // Partial reads are cut from the cached full value, so any offsetInData and
                // maxLength can be served again without going back to the wrapped buffer.
                if (Types.BINARY == sqlType) {
                    wasDataTruncated = DSITypeUtilities.outputBinary(
                            columnData.getBinary(), output, offsetInData, maxLength);
                } else if (Types.VARCHAR == sqlType) {
                    wasDataTruncated = DSITypeUtilities.outputVarCharStringData(
                            columnData.getVarChar(), output, offsetInData, maxLength);
                } else {
                    wasDataTruncated = DSITypeUtilities.outputVarCharStringData(
                            columnData.getChar(), output, offsetInData, maxLength);
                }
                return wasDataTruncated;
            } catch (IncorrectTypeException ite) {
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                        new String[] { "Incorrect data type." });
                ex.initCause(ite);
                throw ex;
            }
        case Types.BIGINT:
        case Types.BOOLEAN:
        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.INTEGER:
        case Types.REAL:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.TIMESTAMP:
        case Types.DATE:
            // Fixed-size types have no partial reads, so offsetInData and maxLength are ignored
            // and the whole value is copied.
            output.copyData(columnData);
            return false;
        default:
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                    new String[] { "Data Type May Not Supported" });
        }

    }

    /**
     * Get the data at specified column of the current row.
     *
     * @param columnIndex
     * @throws com.wellerix.impala.support.exceptions.ErrorException
     */
    public DataWrapper getDataWrapper(int columnIndex) throws ErrorException {
        if (!m_isMaterialized) {
            return m_wrappedHS2Buffer.getDataWrapper(columnIndex);
        }
        if (null == m_currRow) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                    new String[] { "Cannot get DataWrapper from an empty row set." });
        }
        return m_currRow[columnIndex];
    }

    /**
     * Get the integer value at specified row and column.
     *
     * @param rowIndex
     * @param columnIndex
     */
    public Integer getInt(int rowIndex, int columnIndex) {
        return m_wrappedHS2Buffer.getInt(rowIndex, columnIndex);
    }

    /**
     * Get the internal HiveServer2 buffer.
     *
     */
    public TFetchResultsResp getHiveServer2Buffer() {
        return m_wrappedHS2Buffer.getHiveServer2Buffer();
    }

    /**
     * Get the integer values at specified column.
     *
     * @param columnIndex
     */
    public List<Integer> getIntColumn(int columnIndex) {
        return m_wrappedHS2Buffer.getIntColumn(columnIndex);
    }

    /**
     * Get the number of columns in buffer.
     */
    public int getNumColumns() {
        return m_wrappedHS2Buffer.getNumColumns();
    }

    /**
     * Get the number of rows in buffer.
     */
    public int getNumRowsInBuffer() {
        return m_wrappedHS2Buffer.getNumRowsInBuffer();
    }

    /**
     * Get the object value of the current row at the specified column
     * @param columnIndex
     * @return
     * @throws ErrorException
     */
    public Object getObject(int columnIndex) throws ErrorException
    {
        // Only materialization fills the object rows, so before that this throws even when the
        // wrapped buffer has a current row.
        if (null == m_currRowObjects)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                    new String[] { "Cannot get Object from an empty row set." });
        }
        return m_currRowObjects[columnIndex];
    }

    /**
     * Get the string value at specified row and column.
     *
     * @param rowIndex
     * @param columnIndex
     */
    public String getString(int rowIndex, int columnIndex) {
        return m_wrappedHS2Buffer.getString(rowIndex, columnIndex);
    }

    /**
     * Get the string values at specified column.
     *
     * @param columnIndex
     */
    public List<String> getStringColumn(int columnIndex) {
        return m_wrappedHS2Buffer.getStringColumn(columnIndex);
    }

    /**
     * Distinguishes if a new HS2 buffer should be retrieved. True if current buffer
     * doesn't contain the row.
     *
     * @param rowIndex 0-based
     */
    public boolean isGetNextBuffer(int rowIndex) throws ErrorException {
        // If not materialized, it means the whole result set has not been scanned.
        // Just call isGetNextBuffer on the wrapped buffer.
        if (!m_isMaterialized) {
            return m_wrappedHS2Buffer.isGetNextBuffer(rowIndex);
        }
        // Once materialized, the whole buffer is cached, so only an index past the last row needs
        // a new buffer.
        return rowIndex >= m_numRows;
    }

    /**
     * Parse the specified row.
     *
     * @param rowIndex 0-based
     * @throws com.wellerix.impala.support.exceptions.ErrorException
     */
    public void parseRow(int rowIndex) throws ErrorException {
        // If not materialized, it means the whole result set has not been scanned.
        // Just call parseRow on the wrapped buffer.
        if (!m_isMaterialized) {
            m_wrappedHS2Buffer.parseRow(rowIndex);
            return;
        }
        // Otherwise, the result set has been materialized. MaterializedHS2Buffer
        // should handle the row parsing for underlying buffer.
        if (m_currRowParsedInBuffer != rowIndex) {
            // Only a step of exactly one is allowed, because the cached rows are reached through
            // forward-only iterators.
            if (m_currRowParsedInBuffer + 1 == rowIndex) {
                m_currRowParsedInBuffer = rowIndex;
                m_currRow = m_rowIter.next();
                m_currRowObjects = m_rowObjectIter.next();
            } else {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                        "Only Forward-only cursor is supported. Current row parsed in buffer: "
                        + m_currRowParsedInBuffer
                        + ", next row index: " + rowIndex);
            }
        }
    }

    /*
     * Sets the whole buffer to be parsed.
     *
     * @param tFetchResultsResBuffer
     */
    public void setHiveServer2Buffer(TFetchResultsResp tFetchResultsResBuffer) {
        m_wrappedHS2Buffer.setHiveServer2Buffer(tFetchResultsResBuffer);
        // Clearing the flag makes the next initialization materialize the new response instead of
        // serving rows cached from the old one.
        m_isBufferInitialized = false;
    }

    /*
     * Initializes the buffer: sets the RowSet, its column count, etc, and
     * materializes all the rows of the result set.
     */
    protected void handleInitializeBuffer() throws ErrorException {
        // initialize the wrapped buffer.
        m_wrappedHS2Buffer.handleInitializeBuffer();

        // Fields are reset before any early return, so a buffer that cannot be materialized is
        // left unmaterialized and reads go to the wrapped buffer.
        int numOfColumns = getNumColumns();
        m_currRowParsedInBuffer = 0;
        m_isMaterialized = false;
        // Prepare a list to store all the rows.
        List<DataWrapper[]> data = new ArrayList<DataWrapper[]>();
        // Empty row arrays are made up front so data.get(rowIndex) can be filled by index in the
        // loop below; the iterators are taken before filling, which is fine because the lists
        // never change size.
        for (int rowIndex = 0; rowIndex < m_numRows; ++rowIndex)
        {
            DataWrapper[] oneRow = new DataWrapper[numOfColumns];
            data.add(oneRow);
        }
        m_rowIter = data.iterator();
        m_currRow = null;
        // Prepare a list to store all row objects
        List<Object[]> objects = new ArrayList<Object[]>();
        for (int rowIndex = 0; rowIndex < m_numRows; ++rowIndex)
        {
            Object[] oneRow = new Object[numOfColumns];
            objects.add(oneRow);
        }
        m_rowObjectIter = objects.iterator();
        m_currRowObjects = null;
        // Return if no column types is given.
        if (null == m_context.m_columnTypes)
        {
            LogUtilities.logDebug(
                    "Column types not available. Unable to materalize the DataWrappers",
                    m_logger);
            return;
        }

        // Return if no rows to materialize
        if (0 == m_numRows)
        {
            LogUtilities.logDebug(
                    "The buffer doesn't contain any rows. No need to materialize any DataWrappers.",
                    m_logger);
            return;
        }

        // Materialize all the rows
        int rowIndex = 0;
        // Row 0 is already positioned, and the loop ends when the wrapped buffer says the next
        // index needs another buffer, so it reads rows 0 to m_numRows - 1 when the two agree.
        while (true)
        {
            if (0 < rowIndex)
            {
                // m_wrappedHS2Buffer.initializeBuffer already set the buffer's current
                // position to the first row. We only need to advance the position of
                // parsed row starting from the second row.
                m_wrappedHS2Buffer.parseRow(rowIndex);
            }
            for (int columnIndex = 0; columnIndex < numOfColumns; columnIndex ++) {
                DataWrapper output = new DataWrapper();
                m_wrappedHS2Buffer.getData(
                        columnIndex,
                        0, // offset
                        -1, // length, -1 means attempt to get all the data
                        output,
                        rowIndex,
                        m_context.m_columnTypes[columnIndex],
                        m_context.m_operation,
                        m_settings);
                data.get(rowIndex)[columnIndex] = output;
                // setObject fills the matching slot in objects, keeping both lists aligned by row
                // and column.
                setObject(output, objects, rowIndex, columnIndex);
            }
            ++ rowIndex;
            if (m_wrappedHS2Buffer.isGetNextBuffer(rowIndex)) {
                // No more rows available in the buffer.
                break;
            }
        }
        // The cursor starts on row 0, matching m_currRowParsedInBuffer = 0; m_numRows is known to
        // be nonzero here.
        m_currRow = m_rowIter.next();
        m_currRowObjects = m_rowObjectIter.next();
        // Set last, so the getData and parseRow calls made above still go to the wrapped buffer.
        m_isMaterialized = true;
    }

    /**
     * Sets the number of rows in the buffer.
     */
    public void setNumRows() throws ErrorException
    {
        m_wrappedHS2Buffer.setNumRows();
        // Row count is taken from the wrapped buffer, which isGetNextBuffer and
        // handleInitializeBuffer depend on.
        m_numRows = m_wrappedHS2Buffer.getNumRowsInBuffer();
    }
}
