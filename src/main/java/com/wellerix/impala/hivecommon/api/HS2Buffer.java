/*
 * Holds one FetchResults response and reads values out of its columnar row set, converting them to
 * the JDBC types the operation declared. The base class keeps the response and the row count.
 * handleInitializeBuffer takes the column list from the response, parseRow selects the current
 * row, and getData or getDataWrapper convert one column of that row into a DataWrapper. getValue
 * is the single access point: it checks the null bitmap first and copies binary buffers into byte
 * arrays, and the column helpers walk every row through it.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.utils.HiveHS2ClientUtils;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A block of rows in the columnar TRowSet form: one TColumn per column (TBoolColumn ...
 * TBinaryColumn), each a list of values and a null bitmap (bit i % 8 of byte i / 8 set = null).
 */
public class HS2Buffer extends HiveServer2BaseBuffer
{
    /**
     * The java.sql.Types of the columns, from the operation.
     */
    short[] m_columnTypes;

    /**
     * Empty until handleInitializeBuffer runs, so getNumColumns gives 0 for a buffer with no
     * response.
     */
    private List<TColumn> m_columns = Collections.emptyList();

    private int m_currRow = 0;

    public HS2Buffer(ILogger logger, HiveJDBCSettings settings)
    {
        super(logger, settings);
    }

    public void setNumRows() throws ErrorException
    {
        TFetchResultsResp resp = getHiveServer2Buffer();
        // A null response is passed on as null results, leaving the row count to
        // HiveHS2ClientUtils.getNumRows.
        m_numRows = HiveHS2ClientUtils.getNumRows((null == resp) ? null : resp.getResults(), m_logger);
    }

    protected void handleInitializeBuffer() throws ErrorException
    {
        TFetchResultsResp resp = getHiveServer2Buffer();
        // A null response, result set or column list each give an empty column list; the current
        // row goes back to 0 for the new block.
        m_columns = (null == resp || null == resp.getResults() || null == resp.getResults().getColumns())
            ? Collections.<TColumn>emptyList() : resp.getResults().getColumns();
        m_currRow = 0;
    }

    public int getNumColumns()
    {
        return m_columns.size();
    }

    public void parseRow(int rowIndex) throws ErrorException
    {
        // With a block of 100 rows, indexes 0 to 99 pass and 100 throws HIVE_ROW_FETCHING_ERR; the
        // method reads nothing, it only selects the row.
        if (rowIndex < 0 || rowIndex >= m_numRows)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                "Row " + rowIndex + " is not in the current block of " + m_numRows + " rows.");
        }
        m_currRow = rowIndex;
    }

    /**
     * Returns false for each fixed-size type; for BINARY and character data it returns what the
     * DSITypeUtilities helper reports for offsetInData and maxLength.
     */
    public boolean getData(
        int columnIndex,
        long offsetInData,
        long maxLength,
        DataWrapper output,
        int index,
        short sqlType,
        String operation,
        HiveJDBCSettings settings) throws ErrorException
    {
        Object value = getValue(m_currRow, columnIndex);
        if (null == value)
        {
            output.setNull(sqlType);
            return false;
        }
        try
        {
            switch (sqlType)
            {
                case Types.BOOLEAN:
                    // A value that is not a Boolean is parsed as text, so "TRUE" gives true and
                    // any other text gives false.
                    output.setData(sqlType, (value instanceof Boolean) ? value : Boolean.valueOf(value.toString()));
                    return false;
                case Types.TINYINT:
                    // The numeric casts narrow without a range check: an int 300 read as TINYINT
                    // gives 44. A value that is not a Number throws ClassCastException, caught
                    // below.
                    output.setData(sqlType, ((Number) value).byteValue());
                    return false;
                case Types.SMALLINT:
                    output.setData(sqlType, ((Number) value).shortValue());
                    return false;
                case Types.INTEGER:
                    output.setData(sqlType, ((Number) value).intValue());
                    return false;
                case Types.BIGINT:
                    output.setData(sqlType, ((Number) value).longValue());
                    return false;
                case Types.REAL:
                    output.setData(sqlType, ((Number) value).floatValue());
                    return false;
                case Types.DOUBLE:
                    output.setData(sqlType, ((Number) value).doubleValue());
                    return false;
                case Types.DECIMAL:
                    // Decimals come from trimmed text: "12.50 " gives 12.50 with scale 2. Bad text
                    // throws NumberFormatException, which is an IllegalArgumentException.
                    output.setData(sqlType, new BigDecimal(value.toString().trim()));
                    return false;
                case Types.TIMESTAMP:
                    // Timestamp.valueOf and Date.valueOf accept only the JDBC escape formats; any
                    // other text throws IllegalArgumentException.
                    output.setData(sqlType, Timestamp.valueOf(value.toString().trim()));
                    return false;
                case Types.DATE:
                    output.setData(sqlType, Date.valueOf(value.toString().trim()));
                    return false;
                case Types.BINARY:
                    return DSITypeUtilities.outputBinary(
                        (value instanceof byte[]) ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8),
                        output, offsetInData, maxLength);
                default:
                    // Every other type is read as text; byte arrays are decoded as UTF-8.
                    return DSITypeUtilities.outputVarCharStringData(
                        (value instanceof byte[]) ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString(),
                        output, offsetInData, maxLength);
            }
        }
        catch (IllegalArgumentException | ClassCastException e)
        {
            // Conversion failures become HIVE_RESULTSET_DATA_RETRIEVING_ERR, with the original
            // exception as the cause.
            ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(), String.valueOf(e.getMessage()));
            ex.initCause(e);
            throw ex;
        }
    }

    public DataWrapper getDataWrapper(int columnIndex) throws ErrorException
    {
        DataWrapper output = new DataWrapper();
        // Reads the whole value of the current row (offset 0, maxLength -1) using the column type
        // that makeHS2Buffer copied from the operation.
        getData(columnIndex, 0, -1, output, m_currRow, m_columnTypes[columnIndex], null, m_settings);
        return output;
    }

    public Integer getInt(int rowIndex, int columnIndex)
    {
        Object value = getValue(rowIndex, columnIndex);
        // Unlike getData, a value that is not a Number throws ClassCastException here without
        // being wrapped.
        return (null == value) ? null : ((Number) value).intValue();
    }

    public String getString(int rowIndex, int columnIndex)
    {
        Object value = getValue(rowIndex, columnIndex);
        return (null == value) ? null : value.toString();
    }

    public List<Integer> getIntColumn(int columnIndex)
    {
        // Walks rows 0 to m_numRows - 1 by index and leaves m_currRow unchanged.
        List<Integer> column = new ArrayList<Integer>(m_numRows);
        for (int row = 0; row < m_numRows; ++row)
        {
            column.add(getInt(row, columnIndex));
        }
        return column;
    }

    public List<String> getStringColumn(int columnIndex)
    {
        List<String> column = new ArrayList<String>(m_numRows);
        for (int row = 0; row < m_numRows; ++row)
        {
            column.add(getString(row, columnIndex));
        }
        return column;
    }

    /**
     * Sets rows.get(rowIndex)[colIndex] to the Java object of the value, null for SQL NULL.
     */
    void setObject(DataWrapper value, List<Object[]> rows, int rowIndex, int colIndex)
    {
        rows.get(rowIndex)[colIndex] = value.getObject();
    }

    /**
     * @return The value at the row and column, null for SQL NULL; binary values as byte[].
     */
    private Object getValue(int rowIndex, int columnIndex)
    {
        TColumn column = m_columns.get(columnIndex);
        byte[] nulls = (byte[]) HiveHS2ClientUtils.getColumnField(column, 2);
        // Row 10 is bit 2 of byte 1 (mask 4). A bitmap too short to hold the row's byte counts the
        // row as not null.
        if (null != nulls && rowIndex / 8 < nulls.length && 0 != (nulls[rowIndex / 8] & (1 << (rowIndex % 8))))
        {
            return null;
        }
        // The column field fetched with 1 is read as the value list, and the one fetched with 2
        // above as the null bitmap.
        Object value = ((List<?>) HiveHS2ClientUtils.getColumnField(column, 1)).get(rowIndex);
        if (value instanceof ByteBuffer)
        {
            // duplicate gives an independent position, so copying does not consume the shared
            // buffer and a second read of the same cell gets the same bytes.
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        return value;
    }
}
