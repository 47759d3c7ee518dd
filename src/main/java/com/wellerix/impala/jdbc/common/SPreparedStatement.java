/*
 * Prepares the SQL once in the constructor and keeps one DataWrapper per placeholder, which every
 * supported setter fills through setParameter; the stream setters first read the whole stream into
 * a string or byte array. Each execute path turns the current values into an ExecutionContext,
 * failing if any placeholder was never set, clears an earlier cancel, runs the query executor and
 * hands the outcome to the superclass's result handling. addBatch checks the values and keeps a
 * copy of the array; executePreparedAnyBatch sends every copy as one ExecutionContexts in a single
 * execution and empties the queue afterwards, whether or not it succeeded.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.JDBCVersion;
import com.wellerix.impala.utilities.TypeNames;
import com.wellerix.impala.utilities.conversion.TypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A prepared statement: the SQL is prepared once on the DSI statement; the parameter values are
 * given to the query executor as ParameterInputValues, one ExecutionContext per parameter set,
 * and the executor fills them into the SQL.
 */
public class SPreparedStatement extends SStatement implements PreparedStatement
{
    /**
     * Sets one parameter that is not a stream.
     */
    public interface NonStreamSetter
    {
        /**
         * Runs only after setNonStream has checked that the statement is open and the index is in
         * range; any exception it throws is converted to an SQLException there.
         */
        void set() throws SQLException;
    }

    /**
     * Sets a parameter from an object and the JDBC 4.2 type it is to be sent as.
     */
    protected interface ObjectSetter
    {
        /**
         * in_type carries the target type; the setters below pass in_type.getType() on to
         * setObject.
         */
        void set(SPreparedStatement in_statement, int in_index, Object in_value, SqlTypeWrapper in_type) throws SQLException;
    }

    /**
     * Returned by executePreparedAnyBatch: BATCH_EXEC_NO_BATCHES means nothing was queued, so
     * nothing was executed and the earlier results were left in place.
     */
    public enum BatchExecResult
    {
        BATCH_EXEC_NO_BATCHES,
        BATCH_EXEC_SUCCEEDED
    }

    /**
     * Passes no scale, so setObject uses a scale of -1 and setConverted does no rounding.
     */
    protected static final ObjectSetter s_objectSetterWithSQLType =
        (stmt, index, value, type) -> stmt.setObject(index, value, type.getType());

    /**
     * Takes the scale or length from m_tempPrimitiveStorage.
     */
    protected static final ObjectSetter s_objectSetterWithSQLTypeAndScale =
        (stmt, index, value, type) -> stmt.setObject(index, value, type.getType(), (int) stmt.m_tempPrimitiveStorage);

    /**
     * Hands a number to a setter that takes no such argument.
     */
    protected long m_tempPrimitiveStorage;

    /**
     * The current value of each parameter, null where none is set.
     */
    private DataWrapper[] m_parameters;

    /**
     * Holds one copy of the parameter array per addBatch call, in call order; it is emptied by
     * clearBatch and at the end of every executePreparedAnyBatch.
     */
    private final List<DataWrapper[]> m_batchParameters = new ArrayList<DataWrapper[]>();

    /**
     * Throws if preparing fails, so an instance always has a query executor and a parameter array
     * sized to match it.
     */
    public SPreparedStatement(
        String in_sql,
        IStatement in_statement,
        SConnection in_connection,
        int in_resultSetType,
        JDBCVersion in_jdbcVersion) throws SQLException
    {
        super(in_statement, in_connection, in_resultSetType, in_jdbcVersion);
        try
        {
            LogUtilities.logFunctionEntrance(m_logger, in_sql);
            // The execute method is set on the DSI statement before prepare is called, so it is
            // already in place when the SQL is prepared.
            m_statement.setProperty(
                IStatement.PROP_EXECUTE_METHOD, new Variant(Variant.TYPE_INT, IStatement.EXECUTE_METHOD_ANY));
            m_queryExecutor = m_statement.prepare(in_sql, false);
            // The length comes from the executor's parameter count: index 1 maps to slot 0. All
            // slots start null, meaning not set; with zero parameters every setter fails the index
            // check and execution sends an empty context.
            m_parameters = new DataWrapper[m_queryExecutor.getNumParams()];
        }
        catch (Exception e)
        {
            // Covers prepare failures as well as logging and property errors, so callers only ever
            // see an SQLException.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    // Execution ------------------------------------------------------------------------------

    @Override
    public boolean execute() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            // The boolean comes from startResults, the same value executePrepared returns.
            return executePrepared();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            // toResultSet gets the boolean from executePrepared and produces the ResultSet that is
            // returned.
            return toResultSet(executePrepared());
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        // Caps the long count instead of narrowing it: a count of 3000000000 becomes 2147483647,
        // not a negative number.
        return (int) Math.min(Integer.MAX_VALUE, executeLargeUpdate());
    }

    @Override
    public void addBatch() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        // The context is built only to check that every parameter is set; it is discarded, so an
        // unset parameter fails here before anything is queued.
        createContext(m_parameters);
        // A shallow copy is enough because setParameter always stores a new DataWrapper and never
        // changes the old one, so later setter calls leave this copy's values as they were.
        m_batchParameters.add(m_parameters.clone());
    }

    @Override
    public void clearBatch() throws SQLException
    {
        // The superclass's batch state is cleared first, then the queued parameter copies kept by
        // this class.
        super.clearBatch();
        m_batchParameters.clear();
    }

    /**
     * The SQL is fixed by the constructor, so the overloads that take an SQL string are rejected
     * with INVALID_STMT_ACTION.
     */
    @Override
    public boolean execute(String sql) throws SQLException { throw invalidAction(); }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException { throw invalidAction(); }

    @Override
    public void addBatch(String sql) throws SQLException { throw invalidAction(); }

    // Metadata -------------------------------------------------------------------------------

    /**
     * @return The columns of the result set the statement will return, null if it returns none.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            checkIfOpen();
            // Reads the executor's result list; it returns null when that list is empty or its
            // first result is not an IResultSet, such as a row count.
            List<ExecutionResult> results = m_queryExecutor.getResults().getResults();
            Object result = results.isEmpty() ? null : results.get(0).getResult();
            return (result instanceof IResultSet)
                ? new SResultSetMetaData(((IResultSet) result).getSelectColumns(), m_logger, m_warningListener)
                : null;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            checkIfOpen();
            // Wraps the executor's per-parameter metadata list; the indexes are checked in
            // SParameterMetaData.get.
            return new SParameterMetaData(m_queryExecutor.getMetadataForParameters());
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    // Setters --------------------------------------------------------------------------------

    @Override
    public void clearParameters() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        // Every slot becomes unset, so the next execute or addBatch fails with PARAMETER_NOT_SET
        // until all of them are set again; queued batch copies are not touched.
        Arrays.fill(m_parameters, null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException { setParameter(parameterIndex, sqlType, null); }

    /**
     * The type name is ignored; only the java.sql.Types code is kept.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { setNull(parameterIndex, sqlType); }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException { setParameter(parameterIndex, Types.BOOLEAN, x); }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException { setParameter(parameterIndex, Types.TINYINT, x); }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException { setParameter(parameterIndex, Types.SMALLINT, x); }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException { setParameter(parameterIndex, Types.INTEGER, x); }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException { setParameter(parameterIndex, Types.BIGINT, x); }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException { setParameter(parameterIndex, Types.REAL, x); }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException { setParameter(parameterIndex, Types.DOUBLE, x); }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { setParameter(parameterIndex, Types.DECIMAL, x); }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException { setParameter(parameterIndex, Types.VARCHAR, x); }

    /**
     * National strings get no separate type; they are stored as VARCHAR exactly like setString.
     */
    @Override
    public void setNString(int parameterIndex, String x) throws SQLException { setString(parameterIndex, x); }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException { setParameter(parameterIndex, Types.BINARY, x); }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException { setParameter(parameterIndex, Types.DATE, x); }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException { setParameter(parameterIndex, Types.TIME, x); }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { setParameter(parameterIndex, Types.TIMESTAMP, x); }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        // With a calendar, the millisecond value is shifted by fromZone before it is stored; a
        // null value or a null calendar is passed on unchanged.
        setDate(parameterIndex, (null == x || null == cal) ? x : new Date(fromZone(x, cal)));
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        setTime(parameterIndex, (null == x || null == cal) ? x : new Time(fromZone(x, cal)));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        Timestamp value = x;
        if (null != x && null != cal)
        {
            value = new Timestamp(fromZone(x, cal));
            // new Timestamp(long) keeps only milliseconds, so the nanoseconds are copied back:
            // 123456789 stays 123456789 rather than becoming 123000000.
            value.setNanos(x.getNanos());
        }
        setTimestamp(parameterIndex, value);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        if (null == x)
        {
            // A null with no type given is stored as Types.NULL.
            setNull(parameterIndex, Types.NULL);
        }
        else
        {
            // The target type is derived from the value's Java class by TypeConverter.getSqlType.
            setObject(parameterIndex, x, TypeConverter.getSqlType(x));
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        // A scale of -1 tells setConverted not to round.
        setConverted(parameterIndex, x, targetSqlType, -1);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        setConverted(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // The int length is widened to long, so a negative int length means the stream is read to
        // its end.
        setAsciiStream(parameterIndex, x, (long) length);
    }

    /**
     * A length of -1 reads the whole stream.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { setAsciiStream(parameterIndex, x, -1L); }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // The stream is read to the end now, not at execution, decoded as US-ASCII and stored as a
        // VARCHAR string.
        setString(parameterIndex, (null == x) ? null : readText(new InputStreamReader(x, StandardCharsets.US_ASCII), length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setBinaryStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { setBinaryStream(parameterIndex, x, -1L); }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // The bytes are read into memory now and stored as BINARY; a null stream sets SQL NULL.
        setBytes(parameterIndex, (null == x) ? null : readBytes(x, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        // The characters are read into memory now and stored as VARCHAR; a null reader sets SQL
        // NULL.
        setString(parameterIndex, (null == reader) ? null : readText(reader, length));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        setCharacterStream(parameterIndex, value);
    }

    /**
     * This and each setter down to setSQLXML throw notSupported without checking the index or the
     * state of the statement.
     */
    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw notSupported(); }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw notSupported(); }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException { throw notSupported(); }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw notSupported(); }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw notSupported(); }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException { throw notSupported(); }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw notSupported(); }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException { throw notSupported(); }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException { throw notSupported(); }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw notSupported(); }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw notSupported(); }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException { throw notSupported(); }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException { throw notSupported(); }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw notSupported(); }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw notSupported(); }

    // Helpers for subclasses -----------------------------------------------------------------

    /**
     * Checks the statement and the parameter index, then runs the setter.
     */
    protected void setNonStream(int in_index, NonStreamSetter in_setter) throws SQLException
    {
        // The order matters: an index is checked only on an open statement, and the setter runs
        // only after both checks pass.
        try
        {
            checkIfOpen();
            checkParameterIndex(in_index);
            in_setter.set();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Executes the batch of parameter sets in one execution; its results are then read through
     * getResultsIterator().
     */
    protected BatchExecResult executePreparedAnyBatch() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        // An empty queue returns before clearResults, so the results of the last execution are
        // kept.
        if (m_batchParameters.isEmpty())
        {
            return BatchExecResult.BATCH_EXEC_NO_BATCHES;
        }
        clearResults();
        // The batch count and a new result list are set before execution, so they already match
        // this batch if execution fails.
        m_batchCount = m_batchParameters.size();
        m_batchResults = new ArrayList<ExecutionResult>();
        try
        {
            ExecutionContexts contexts = new ExecutionContexts();
            for (DataWrapper[] parameters : m_batchParameters)
            {
                // Each queued copy becomes one context, in the order addBatch was called; a copy
                // with an unset slot makes the whole batch fail before anything runs.
                contexts.addContext(createContext(parameters));
            }
            // Cleared so that a cancel of an earlier execution does not stop this batch.
            m_queryExecutor.clearCancel();
            m_queryExecutor.execute(contexts, m_warningListener);
            // Every result from the executor is copied, in the order the executor returns them.
            m_batchResults.addAll(m_queryExecutor.getResults().getResults());
            return BatchExecResult.BATCH_EXEC_SUCCEEDED;
        }
        catch (Exception e)
        {
            // batchError gets an empty array of update counts along with the cause.
            throw batchError(e, new long[0]);
        }
        finally
        {
            // Runs on success and on failure alike, so a failed batch has to be queued again with
            // addBatch before it can be rerun.
            m_batchParameters.clear();
        }
    }

    /**
     * Executes the statement as an update.
     *
     * @return The update count, 0 for statements that return nothing.
     */
    protected long executeAnyUpdate() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            return toUpdateCount(executePrepared());
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    protected SQLException invalidAction()
    {
        // Reported as NON_TRANSIENT, so retrying the same call gives the same error.
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener, ExceptionType.NON_TRANSIENT);
    }

    protected void checkParameterIndex(int in_index) throws SQLException
    {
        // Indexes are 1-based: with 3 parameters, 0 and 4 are rejected and 1 to 3 are accepted.
        if (1 > in_index || in_index > m_parameters.length)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_PARAMETER_INDEX, m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_index));
        }
    }

    /**
     * Sets a parameter to a value of a java.sql.Types type; a null value sets an SQL NULL.
     */
    protected void setParameter(int in_index, int in_sqlType, Object in_value) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_index, in_sqlType, in_value);
        checkIfOpen();
        checkParameterIndex(in_index);
        // A new wrapper each time, never a change to the old one; the batch copies made by
        // addBatch depend on this.
        DataWrapper data = new DataWrapper();
        data.setData(in_sqlType, in_value);
        m_parameters[in_index - 1] = data;
    }

    private boolean executePrepared() throws Exception
    {
        checkIfOpen();
        // Earlier results are cleared before the new execution, so they never mix with this one.
        clearResults();
        ExecutionContexts contexts = new ExecutionContexts();
        // A single context carries the current values; createContext throws if any slot is unset.
        contexts.addContext(createContext(m_parameters));
        // The statement is prepared once, so a cancel of an earlier execution is cleared here.
        m_queryExecutor.clearCancel();
        m_queryExecutor.execute(contexts, m_warningListener);
        // Its boolean is what execute() returns and what executeQuery and executeAnyUpdate pass
        // on.
        return startResults();
    }

    private ExecutionContext createContext(DataWrapper[] in_parameters) throws SQLException
    {
        ExecutionContext context = new ExecutionContext();
        for (int i = 0; i < in_parameters.length; ++i)
        {
            // Only a slot that was never set, or was cleared, is null; setNull stores a wrapper,
            // so an SQL NULL passes. The message gives the 1-based index: slot 0 is reported as 1.
            if (null == in_parameters[i])
            {
                throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.PARAMETER_NOT_SET, m_warningListener, ExceptionType.DEFAULT, String.valueOf(i + 1));
            }
            context.getInputs().add(new ParameterInputValue(in_parameters[i]));
        }
        return context;
    }

    /**
     * Converts the object to the type and sets it; a scale of 0 or more rounds DECIMAL and NUMERIC values.
     */
    private void setConverted(int in_index, Object in_value, int in_sqlType, int in_scale) throws SQLException
    {
        if (null == in_value)
        {
            // A null object becomes SQL NULL of the target type, and no conversion is tried.
            setNull(in_index, in_sqlType);
            return;
        }
        Object value;
        try
        {
            DataWrapper data = new DataWrapper();
            // The source wrapper is typed from the value's own Java class, then TypeConverter
            // converts it to the target type.
            data.setData(TypeConverter.getSqlType(in_value), in_value);
            value = TypeConverter.toType(data, in_value, in_sqlType, m_warningListener).getObject();
        }
        catch (IncorrectTypeException e)
        {
            // A value that cannot be converted is reported as PARAM_OBJECT_MISMATCH with the
            // value's string form.
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.PARAM_OBJECT_MISMATCH, m_warningListener, ExceptionType.NON_TRANSIENT, String.valueOf(in_value));
        }
        // Rounding applies only when the converted value is a BigDecimal and the scale is 0 or
        // more: 2.345 with scale 2 becomes 2.35 with HALF_UP.
        if (value instanceof BigDecimal && 0 <= in_scale)
        {
            value = ((BigDecimal) value).setScale(in_scale, RoundingMode.HALF_UP);
        }
        setParameter(in_index, in_sqlType, value);
    }

    private static long fromZone(java.util.Date in_value, Calendar in_calendar)
    {
        // Passes the calendar's zone and the JVM's default zone to SForwardResultSet.moveToZone
        // and returns the millisecond value it computes.
        return SForwardResultSet.moveToZone(in_value, in_calendar.getTimeZone(), TimeZone.getDefault());
    }

    private String readText(Reader in_reader, long in_length) throws SQLException
    {
        try
        {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            // A negative length reads until the end of the stream; otherwise each read asks for at
            // most what is still missing. A length of 10000 reads up to 8192 characters, then up
            // to 1808; a shorter stream returns what was there.
            while ((0 > in_length || text.length() < in_length)
                && -1 != (read = in_reader.read(buffer, 0, (int) Math.min(buffer.length, (0 > in_length) ? buffer.length : in_length - text.length()))))
            {
                text.append(buffer, 0, read);
            }
            return text.toString();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private byte[] readBytes(InputStream in_stream, long in_length) throws SQLException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Works like readText but counts bytes: a length of 10000 reads up to 8192 bytes, then
            // up to 1808, and a negative length reads to the end.
            while ((0 > in_length || bytes.size() < in_length)
                && -1 != (read = in_stream.read(buffer, 0, (int) Math.min(buffer.length, (0 > in_length) ? buffer.length : in_length - bytes.size()))))
            {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * The parameter descriptions the query executor gives.
     */
    private class SParameterMetaData implements ParameterMetaData
    {
        /**
         * Kept as the executor returned it; parameter n is at position n - 1.
         */
        private final List<ParameterMetadata> m_metadata;

        SParameterMetaData(List<ParameterMetadata> in_metadata)
        {
            m_metadata = in_metadata;
        }

        @Override
        public int getParameterCount() throws SQLException
        {
            return m_metadata.size();
        }

        @Override
        public int isNullable(int param) throws SQLException
        {
            // SResultSetMetaData.toJDBCNullable turns the DSI nullability into the JDBC value
            // returned here.
            return SResultSetMetaData.toJDBCNullable(get(param).getNullable());
        }

        @Override
        public boolean isSigned(int param) throws SQLException
        {
            return type(param).isSigned();
        }

        @Override
        public int getPrecision(int param) throws SQLException
        {
            return type(param).getPrecision();
        }

        @Override
        public int getScale(int param) throws SQLException
        {
            return type(param).getScale();
        }

        @Override
        public int getParameterType(int param) throws SQLException
        {
            return type(param).getType();
        }

        @Override
        public String getParameterTypeName(int param) throws SQLException
        {
            return type(param).getTypeName();
        }

        @Override
        public String getParameterClassName(int param) throws SQLException
        {
            return TypeNames.getClassName(type(param).getType());
        }

        @Override
        public int getParameterMode(int param) throws SQLException
        {
            // Maps the DSI parameter direction to the JDBC mode constants; any other direction
            // gives parameterModeUnknown.
            switch (get(param).getParameterType())
            {
                case INPUT:
                    return parameterModeIn;
                case INPUT_OUTPUT:
                    return parameterModeInOut;
                case OUTPUT:
                    return parameterModeOut;
                default:
                    return parameterModeUnknown;
            }
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException
        {
            return SStatement.unwrap(this, iface, m_warningListener);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException
        {
            // True for any interface or class this object is an instance of, such as
            // ParameterMetaData.
            return iface.isInstance(this);
        }

        private TypeMetadata type(int in_param) throws SQLException
        {
            return get(in_param).getTypeMetadata();
        }

        private ParameterMetadata get(int in_param) throws SQLException
        {
            // Same 1-based check as checkParameterIndex, but against the metadata list's size
            // rather than the parameter array.
            if (1 > in_param || in_param > m_metadata.size())
            {
                throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_PARAMETER_INDEX, m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_param));
            }
            return m_metadata.get(in_param - 1);
        }
    }
}
