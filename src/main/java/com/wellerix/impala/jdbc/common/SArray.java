/*
 * Gives a JDBC Array view of a DSI array. Every element read goes through getResultSet(long, int),
 * which checks that free has not been called and passes the range to the subclass's
 * createResultSet. getArray then copies the second column of each row into an Object[]. The
 * type-map overloads accept only a null or empty map and otherwise forward to the plain ones.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.dataengine.interfaces.IArray;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A JDBC array over a DSI array. Its elements are read through the result set of index and
 * value columns that the subclass makes.
 */
public abstract class SArray implements IJDBCArray
{
    private final IArray m_array;

    private final IConnection m_connection;

    private final ILogger m_logger;

    private final IWarningListener m_warningListener;

    /**
     * Set by free and checked by checkIfValid; once true, metadata and element reads throw.
     */
    private boolean m_isFreed;

    public SArray(IArray in_array, IConnection in_connection, ILogger in_logger, IWarningListener in_warningListener)
    {
        m_array = in_array;
        m_connection = in_connection;
        m_logger = in_logger;
        m_warningListener = in_warningListener;
    }

    /**
     * @param in_index The 1-based index of the first element.
     * @param in_count The number of elements.
     */
    protected abstract ResultSet createResultSet(long in_index, int in_count) throws SQLException;

    /**
     * Accessors for subclasses, which need the connection, DSI array and logger to build the
     * result set in createResultSet.
     */
    protected IConnection getParentConnection()
    {
        return m_connection;
    }

    protected IArray getDSIArray()
    {
        return m_array;
    }

    protected ILogger getLogger()
    {
        return m_logger;
    }

    @Override
    public String getBaseTypeName() throws SQLException
    {
        checkIfValid();
        return m_array.getBaseTypeMetadata().getTypeName();
    }

    @Override
    public int getBaseType() throws SQLException
    {
        checkIfValid();
        return m_array.getBaseTypeMetadata().getType();
    }

    /**
     * Index 1 with count Integer.MAX_VALUE asks for the whole array from its first element.
     */
    @Override
    public Object getArray() throws SQLException { return getArray(1, Integer.MAX_VALUE); }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException { return getArray(1, Integer.MAX_VALUE, map); }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        // The map is checked before any rows are read, so a non-empty map fails without touching
        // the array.
        checkTypeMap(map);
        return getArray(index, count);
    }

    @Override
    public Object getArray(long index, int count) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, index, count);
        List<Object> values = new ArrayList<Object>();
        try (ResultSet resultSet = getResultSet(index, count))
        {
            // Column 2 holds the element value and column 1, the index, is skipped; an empty range
            // gives a zero-length Object[], and the result set is closed before returning.
            while (resultSet.next())
            {
                values.add(resultSet.getObject(2));
            }
        }
        // Elements come back as a plain Object[], whatever the base type.
        return values.toArray();
    }

    @Override
    public ResultSet getResultSet() throws SQLException { return getResultSet(1, Integer.MAX_VALUE); }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
        return getResultSet(1, Integer.MAX_VALUE, map);
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        checkTypeMap(map);
        return getResultSet(index, count);
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, index, count);
        // getArray reaches the freed check only through this call, so it also fails after free.
        checkIfValid();
        return createResultSet(index, count);
    }

    @Override
    public void free() throws SQLException
    {
        // Only marks the array as freed; nothing is released here, and calling it again has no
        // further effect.
        m_isFreed = true;
    }

    private void checkIfValid() throws SQLException
    {
        if (m_isFreed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT, "free");
        }
    }

    private void checkTypeMap(Map<String, Class<?>> in_map) throws SQLException
    {
        // A null or empty map means the default type mapping, which is all this class supports;
        // any entry is rejected as not implemented.
        if (null != in_map && !in_map.isEmpty())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }
}
