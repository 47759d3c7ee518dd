// A stand-in for the Impala server, not Impala: one operation (a statement or a metadata call) that
// H2 runs, with its state, its rows and their HiveServer2 types.
package com.wellerix.impala.stubs;

import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.*;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

final class StandInOperation implements Runnable
{
    /** The longest VARCHAR; a longer or unbounded character column is a STRING. */
    static final int MAX_VARCHAR = 65535;

    static final int MAX_DECIMAL = 38;

    final TOperationHandle m_handle;

    final StandInService.Session m_session;

    /** The statement text; for a metadata call its operation type. */
    final String m_sql;

    final List<Object[]> m_rows = new ArrayList<Object[]>();

    String[] m_names;

    TTypeId[] m_types;

    private int[] m_precision;

    private int[] m_scale;

    private final PreparedStatement m_statement;

    private final CountDownLatch m_done = new CountDownLatch(1);

    private TOperationState m_state = TOperationState.RUNNING_STATE;

    private SQLException m_error;

    private long m_updateCount = -1;

    private final long m_started = System.currentTimeMillis();

    private long m_completed;

    private int m_next;

    /** A statement: H2 parses it here, so errors in the text come back from ExecuteStatement. */
    StandInOperation(StandInService.Session in_session, String in_sql, long in_timeout) throws SQLException
    {
        m_session = in_session;
        m_sql = in_sql;
        m_statement = in_session.m_connection.prepareStatement(toH2(in_sql));
        if (0 < in_timeout)
        {
            m_statement.setQueryTimeout((int) Math.min(in_timeout, Integer.MAX_VALUE));
        }
        ResultSetMetaData md = m_statement.getMetaData();
        if (null != md)
        {
            describe(md);
        }
        m_handle = new TOperationHandle(StandInService.newId(), TOperationType.EXECUTE_STATEMENT, null != md);
    }

    /**
     * Impala's string literals ('..' or "..", with backslash escapes) as H2 literals; comments and
     * `quoted names` stay as they are.
     */
    static String toH2(String in_sql)
    {
        StringBuilder b = new StringBuilder(in_sql.length());
        for (int i = 0; i < in_sql.length(); i++)
        {
            char c = in_sql.charAt(i);
            int end = '`' == c ? in_sql.indexOf('`', i + 1) : in_sql.startsWith("--", i) ? in_sql.indexOf('\n', i)
                : in_sql.startsWith("/*", i) ? in_sql.indexOf("*/", i) + 1 : i;
            if (end != i)
            {
                end = end < i ? in_sql.length() - 1 : end;
                b.append(in_sql, i, end + 1);
                i = end;
            }
            else if ('\'' == c || '"' == c)
            {
                b.append('\'');
                for (i++; i < in_sql.length() && c != in_sql.charAt(i); i++)
                {
                    char d = in_sql.charAt(i);
                    if ('\\' == d && i + 1 < in_sql.length())
                    {
                        d = in_sql.charAt(++i);
                        int k = "ntrb0".indexOf(d);
                        d = 0 > k ? d : "\n\t\r\b\0".charAt(k);
                    }
                    b.append('\'' == d ? "''" : String.valueOf(d));
                }
                b.append('\'');
            }
            else
            {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A metadata call: the rows of an H2 metadata result, of which the first in_columns are kept. */
    StandInOperation(StandInService.Session in_session, TOperationType in_type, ResultSet in_rows, int in_columns)
        throws SQLException
    {
        m_session = in_session;
        m_sql = in_type.name();
        m_statement = null;
        m_handle = new TOperationHandle(StandInService.newId(), in_type, true);
        try
        {
            read(in_rows);
        }
        finally
        {
            in_rows.close();
        }
        m_names = Arrays.copyOf(m_names, Math.min(in_columns, m_names.length));
        finish(TOperationState.FINISHED_STATE, null);
    }

    @Override
    public void run()
    {
        synchronized (this)
        {
            if (TOperationState.RUNNING_STATE != m_state)
            {
                m_done.countDown();
                return;
            }
        }
        try
        {
            if (m_statement.execute())
            {
                read(m_statement.getResultSet());
            }
            else
            {
                m_updateCount = m_statement.getLargeUpdateCount();
            }
            finish(TOperationState.FINISHED_STATE, null);
        }
        catch (SQLException e)
        {
            finish(TOperationState.ERROR_STATE, e);
        }
    }

    private synchronized void finish(TOperationState in_state, SQLException in_error)
    {
        if (TOperationState.RUNNING_STATE == m_state)
        {
            m_state = in_state;
            m_error = in_error;
        }
        m_completed = System.currentTimeMillis();
        m_done.countDown();
    }

    synchronized SQLException getError()
    {
        return m_error;
    }

    void cancel()
    {
        synchronized (this)
        {
            if (TOperationState.RUNNING_STATE != m_state)
            {
                return;
            }
            m_state = TOperationState.CANCELED_STATE;
        }
        try
        {
            m_statement.cancel();
        }
        catch (SQLException e)
        {
            // The statement has ended already.
        }
    }

    void close()
    {
        cancel();
        try
        {
            if (null != m_statement)
            {
                m_statement.close();
            }
        }
        catch (SQLException e)
        {
            // Closed with its session.
        }
    }

    synchronized TGetOperationStatusResp getStatus()
    {
        TGetOperationStatusResp resp = new TGetOperationStatusResp(StandInService.ok());
        resp.setOperationState(m_state);
        resp.setHasResultSet(m_handle.isHasResultSet());
        resp.setOperationStarted(m_started);
        if (0 != m_completed)
        {
            resp.setOperationCompleted(m_completed);
        }
        if (null != m_error)
        {
            resp.setErrorMessage(m_error.getMessage());
            resp.setSqlState(m_error.getSQLState());
            resp.setErrorCode(m_error.getErrorCode());
        }
        return resp;
    }

    /** The rows a DML statement changed, as Impala reports them for an unpartitioned table. */
    synchronized TDmlResult getDmlResult()
    {
        if (TOperationState.FINISHED_STATE != m_state || 0 > m_updateCount)
        {
            return null;
        }
        Map<String, Long> rows = new HashMap<String, Long>();
        rows.put("", m_updateCount);
        return new TDmlResult(rows);
    }

    TTableSchema getSchema()
    {
        TTableSchema schema = new TTableSchema(new ArrayList<TColumnDesc>());
        for (int i = 0; null != m_names && i < m_names.length; i++)
        {
            TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(m_types[i]);
            Map<String, TTypeQualifierValue> q = new HashMap<String, TTypeQualifierValue>();
            if (TTypeId.DECIMAL_TYPE == m_types[i])
            {
                q.put("precision", TTypeQualifierValue.i32Value(m_precision[i]));
                q.put("scale", TTypeQualifierValue.i32Value(m_scale[i]));
            }
            else if (TTypeId.VARCHAR_TYPE == m_types[i] || TTypeId.CHAR_TYPE == m_types[i])
            {
                q.put("characterMaximumLength", TTypeQualifierValue.i32Value(m_precision[i]));
            }
            if (!q.isEmpty())
            {
                entry.setTypeQualifiers(new TTypeQualifiers(q));
            }
            TTypeDesc type = new TTypeDesc(Collections.singletonList(TTypeEntry.primitiveEntry(entry)));
            schema.addToColumns(new TColumnDesc(m_names[i], type, i + 1));
        }
        return schema;
    }

    /** Up to in_maxRows rows from the cursor, or from in_offset when it is not negative. */
    TFetchResultsResp fetch(TFetchOrientation in_orientation, long in_maxRows, long in_offset)
    {
        await();
        TFetchResultsResp resp = new TFetchResultsResp(StandInService.ok());
        synchronized (this)
        {
            if (TOperationState.FINISHED_STATE != m_state)
            {
                resp.setStatus(StandInService.error(null != m_error ? m_error
                    : new SQLException("The query is " + m_state.name().replace("_STATE", "").toLowerCase(), "HY008")));
                return resp;
            }
            // Any FETCH_FIRST here rewinds the cursor to the first row. Impala, unlike this stub,
            // rejects a restarted fetch unless result caching was enabled for the query.
            if (TFetchOrientation.FETCH_FIRST == in_orientation)
            {
                m_next = 0;
            }
            if (0 <= in_offset)
            {
                m_next = (int) Math.min(in_offset, m_rows.size());
            }
            int from = m_next;
            int to = 0 < in_maxRows ? (int) Math.min(m_rows.size(), from + in_maxRows) : m_rows.size();
            TRowSet rows = new TRowSet(from, new ArrayList<TRow>());
            rows.setColumns(new ArrayList<TColumn>());
            for (int c = 0; null != m_names && c < m_names.length; c++)
            {
                rows.addToColumns(column(m_types[c], m_rows.subList(from, to), c));
            }
            m_next = to;
            resp.setResults(rows);
            resp.setHasMoreRows(to < m_rows.size());
        }
        return resp;
    }

    private void await()
    {
        try
        {
            m_done.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void describe(ResultSetMetaData in_md) throws SQLException
    {
        int n = in_md.getColumnCount();
        m_names = new String[n];
        m_types = new TTypeId[n];
        m_precision = new int[n];
        m_scale = new int[n];
        for (int i = 0; i < n; i++)
        {
            m_names[i] = in_md.getColumnLabel(i + 1);
            m_precision[i] = in_md.getPrecision(i + 1);
            m_types[i] = typeOf(in_md.getColumnType(i + 1), m_precision[i]);
            if (TTypeId.DECIMAL_TYPE == m_types[i])
            {
                m_precision[i] = Math.min(m_precision[i], MAX_DECIMAL);
                m_scale[i] = Math.min(in_md.getScale(i + 1), m_precision[i]);
            }
        }
    }

    private void read(ResultSet in_rs) throws SQLException
    {
        describe(in_rs.getMetaData());
        List<Object[]> rows = new ArrayList<Object[]>();
        while (in_rs.next())
        {
            Object[] row = new Object[m_types.length];
            for (int c = 0; c < row.length; c++)
            {
                row[c] = value(in_rs, c + 1, m_types[c]);
            }
            rows.add(row);
        }
        synchronized (this)
        {
            m_rows.addAll(rows);
        }
    }

    /** The HiveServer2 type of an H2 column, from its java.sql.Types code and precision. */
    static TTypeId typeOf(int in_sqlType, long in_precision)
    {
        switch (in_sqlType)
        {
            case Types.BOOLEAN:
            case Types.BIT:
                return TTypeId.BOOLEAN_TYPE;
            case Types.TINYINT:
                return TTypeId.TINYINT_TYPE;
            case Types.SMALLINT:
                return TTypeId.SMALLINT_TYPE;
            case Types.INTEGER:
                return TTypeId.INT_TYPE;
            case Types.BIGINT:
                return TTypeId.BIGINT_TYPE;
            case Types.REAL:
            case Types.FLOAT:
                return TTypeId.FLOAT_TYPE;
            case Types.DOUBLE:
                return TTypeId.DOUBLE_TYPE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return TTypeId.DECIMAL_TYPE;
            case Types.CHAR:
                return TTypeId.CHAR_TYPE;
            case Types.VARCHAR:
                return MAX_VARCHAR < in_precision ? TTypeId.STRING_TYPE : TTypeId.VARCHAR_TYPE;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return TTypeId.BINARY_TYPE;
            case Types.DATE:
                return TTypeId.DATE_TYPE;
            case Types.TIMESTAMP:
                return TTypeId.TIMESTAMP_TYPE;
            default:
                return TTypeId.STRING_TYPE;
        }
    }

    /** The java.sql.Types code that HiveServer2 gives a type in its metadata. */
    static int sqlTypeOf(TTypeId in_type)
    {
        switch (in_type)
        {
            case BOOLEAN_TYPE: return Types.BOOLEAN;
            case TINYINT_TYPE: return Types.TINYINT;
            case SMALLINT_TYPE: return Types.SMALLINT;
            case INT_TYPE: return Types.INTEGER;
            case BIGINT_TYPE: return Types.BIGINT;
            case FLOAT_TYPE: return Types.FLOAT;
            case DOUBLE_TYPE: return Types.DOUBLE;
            case DECIMAL_TYPE: return Types.DECIMAL;
            case CHAR_TYPE: return Types.CHAR;
            case BINARY_TYPE: return Types.BINARY;
            case DATE_TYPE: return Types.DATE;
            case TIMESTAMP_TYPE: return Types.TIMESTAMP;
            default: return Types.VARCHAR;
        }
    }

    /** The HiveServer2 name of a type: INT, STRING, DECIMAL, ... */
    static String nameOf(TTypeId in_type)
    {
        return in_type.name().substring(0, in_type.name().length() - "_TYPE".length());
    }

    private static Object value(ResultSet in_rs, int in_column, TTypeId in_type) throws SQLException
    {
        Object v;
        switch (in_type)
        {
            case BOOLEAN_TYPE: v = in_rs.getBoolean(in_column); break;
            case TINYINT_TYPE: v = in_rs.getByte(in_column); break;
            case SMALLINT_TYPE: v = in_rs.getShort(in_column); break;
            case INT_TYPE: v = in_rs.getInt(in_column); break;
            case BIGINT_TYPE: v = in_rs.getLong(in_column); break;
            case FLOAT_TYPE:
            case DOUBLE_TYPE: v = in_rs.getDouble(in_column); break;
            case DECIMAL_TYPE:
                BigDecimal d = in_rs.getBigDecimal(in_column);
                v = null == d ? null : d.toPlainString();
                break;
            case DATE_TYPE:
                LocalDate date = in_rs.getObject(in_column, LocalDate.class);
                v = null == date ? null : date.toString();
                break;
            case TIMESTAMP_TYPE:
                LocalDateTime ts = in_rs.getObject(in_column, LocalDateTime.class);
                // Timestamp.toString always keeps at least one fraction digit, so a whole second
                // ends in ".0". Impala, unlike this stub, leaves the fraction off when it is zero
                // and otherwise prints nine digits.
                v = null == ts ? null : Timestamp.valueOf(ts).toString();
                break;
            case BINARY_TYPE:
                byte[] b = in_rs.getBytes(in_column);
                v = null == b ? null : ByteBuffer.wrap(b);
                break;
            default: v = in_rs.getString(in_column);
        }
        return in_rs.wasNull() ? null : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TColumn column(TTypeId in_type, List<Object[]> in_rows, int in_column)
    {
        Object blank;
        switch (in_type)
        {
            case BOOLEAN_TYPE: blank = Boolean.FALSE; break;
            case TINYINT_TYPE: blank = (byte) 0; break;
            case SMALLINT_TYPE: blank = (short) 0; break;
            case INT_TYPE: blank = 0; break;
            case BIGINT_TYPE: blank = 0L; break;
            case FLOAT_TYPE:
            case DOUBLE_TYPE: blank = 0.0; break;
            case BINARY_TYPE: blank = ByteBuffer.allocate(0); break;
            default: blank = "";
        }
        List values = new ArrayList(in_rows.size());
        BitSet nulls = new BitSet();
        for (int i = 0; i < in_rows.size(); i++)
        {
            Object v = in_rows.get(i)[in_column];
            if (null == v)
            {
                nulls.set(i);
            }
            values.add(null == v ? blank : v);
        }
        ByteBuffer n = ByteBuffer.wrap(nulls.toByteArray());
        switch (in_type)
        {
            case BOOLEAN_TYPE: return TColumn.boolVal(new TBoolColumn(values, n));
            case TINYINT_TYPE: return TColumn.byteVal(new TByteColumn(values, n));
            case SMALLINT_TYPE: return TColumn.i16Val(new TI16Column(values, n));
            case INT_TYPE: return TColumn.i32Val(new TI32Column(values, n));
            case BIGINT_TYPE: return TColumn.i64Val(new TI64Column(values, n));
            case FLOAT_TYPE:
            case DOUBLE_TYPE: return TColumn.doubleVal(new TDoubleColumn(values, n));
            case BINARY_TYPE: return TColumn.binaryVal(new TBinaryColumn(values, n));
            default: return TColumn.stringVal(new TStringColumn(values, n));
        }
    }
}
