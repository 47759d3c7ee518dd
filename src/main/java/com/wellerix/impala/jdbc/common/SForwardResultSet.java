/*
 * Adapts a DSI result set to JDBC's ResultSet as a forward-only, read-only cursor. next advances
 * the DSI cursor and counts the rows it hands out, stopping early at the parent statement's max
 * rows. Each typed getter goes through getValue, which checks that the result set is open, closes
 * any stream handed out before, reads the column through getData, converts it with a TypeConverter
 * lambda and records nullness for wasNull. Getters by label first turn the label into an index
 * with findColumn, which uses a lazily built map of upper-cased labels. The column list is loaded
 * from the DSI result set in the constructor and shared by the getters, findColumn and
 * getMetaData. Update methods throw read-only errors, and scrolling methods throw not-supported
 * errors.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.WarningListener;
import com.wellerix.impala.support.exceptions.ErrorException;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.JDBCVersion;
import com.wellerix.impala.utilities.TypeNames;
import com.wellerix.impala.utilities.conversion.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

/**
 * A read-only, forward-only result set over a DSI result set. Values are read through getData
 * and converted to the requested Java type by TypeConverter.
 */
public class SForwardResultSet implements ResultSet
{
    /**
     * Reads a value of the current row as one Java type.
     */
    protected interface Getter<T>
    {
        /**
         * Implementations get the raw wrapper and the column's type metadata; an
         * IncorrectTypeException thrown here is turned by getValue into an INVALID_COLUMN_TYPE
         * error that names the requested type.
         */
        T get(DataWrapper in_data, TypeMetadata in_type) throws ErrorException;
    }

    /**
     * getObject(int, Class) walks these SQL types in order and compares each one's class name from
     * TypeNames.getClassName with the requested class; the first match picks the conversion, so if
     * the name for Types.BIGINT matches, the column is converted by TypeConverter.toObject(data,
     * Types.BIGINT).
     */
    private static final int[] s_objectTypes = {
        Types.VARCHAR, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL,
        Types.DOUBLE, Types.DECIMAL, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BINARY };

    protected ILogger m_logger;

    /**
     * Created per result set in the constructor; getWarnings and clearWarnings cast it to
     * WarningListener, so it must stay an instance of that class.
     */
    protected IWarningListener m_warningListener;

    /**
     * The DSI result set; it is always a core IResultSet too.
     */
    protected com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet m_resultSet;

    /**
     * May be null or a non-statement parent; max rows, fetch size, close notification and the
     * parent connection apply only when it is an SStatement, and getStatement returns it only when
     * it is a Statement.
     */
    protected IResultSetParent m_parent;

    /**
     * Loaded in the constructor and then reused; it is 0-based, so JDBC column n is element n - 1,
     * and its size bounds checkIfValidColumnNumber.
     */
    protected List<ColumnMetadata> m_resultSetColumns;

    protected JDBCVersion m_jdbcVersion;

    /**
     * Set by every getValue call once the data has been read and before conversion, so it reflects
     * the last column read even when the conversion then fails.
     */
    protected boolean m_wasLastValueNull;

    /**
     * Starts true and becomes false exactly once in close; checkIfOpen guards almost every public
     * method with it.
     */
    private boolean m_isOpen = true;

    /**
     * Number of rows handed out by next: 0 before the first call, 1 on the first row, and it keeps
     * its last value once the end is reached; the position queries read it together with
     * m_isAfterLast.
     */
    private long m_currentRow;

    /**
     * Becomes true the first time next returns false and is never cleared, so later next calls
     * return false without asking the DSI result set again.
     */
    private boolean m_isAfterLast;

    /**
     * 0 or negative means no limit; read from the parent statement's PROP_MAX_ROWS, and 0 when the
     * parent is not an SStatement.
     */
    private long m_maxRows;

    /**
     * Starts from the parent statement's PROP_FETCH_SIZE cast to int, or 0 for other parents;
     * setFetchSize replaces it with any non-negative value.
     */
    private int m_fetchSize;

    /**
     * Built on the first getMetaData call and returned again on later calls; subclasses can
     * replace it through setResultSetMetadata.
     */
    private SResultSetMetaData m_resultSetMetaData;

    /**
     * Null until the first findColumn call builds it; it holds upper-cased labels only.
     */
    private Map<String, Integer> m_columnNameMap;

    /**
     * The last stream or reader a stream getter returned; next, close and every getValue call
     * close it, so at most one handed-out stream is open at a time.
     */
    private Closeable m_currentStream;

    /**
     * @param in_parent The statement, metadata or array that made this result set, or null.
     */
    public SForwardResultSet(
        IResultSetParent in_parent,
        com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet in_resultSet,
        ILogger in_logger,
        JDBCVersion in_jdbcVersion) throws SQLException
    {
        // Logs the parent and DSI result set on entry, before any field is set.
        LogUtilities.logFunctionEntrance(in_logger, in_parent, in_resultSet);
        m_parent = in_parent;
        m_resultSet = in_resultSet;
        m_logger = in_logger;
        m_jdbcVersion = in_jdbcVersion;
        // Each result set gets its own listener, so warnings from reading values show up in this
        // result set's getWarnings.
        m_warningListener = SStatement.createWarningListener();
        // Only an SStatement parent supplies max rows and fetch size; any other or null parent
        // leaves both at 0, which means no row limit.
        if (in_parent instanceof SStatement)
        {
            m_maxRows = ((SStatement) in_parent).getLongProperty(IStatement.PROP_MAX_ROWS);
            m_fetchSize = (int) ((SStatement) in_parent).getLongProperty(IStatement.PROP_FETCH_SIZE);
        }
        // Loading the columns now lets getValue and checkIfValidColumnNumber index
        // m_resultSetColumns without a null check.
        initializeColumnsIfNeeded();
    }

    // Navigation -----------------------------------------------------------------------------

    @Override
    public boolean next() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            // Fails with RESULTSET_CLOSED before any cursor movement when close has already run.
            checkIfOpen();
            // The stream from the previous row is closed before the cursor moves, so a caller
            // cannot keep reading a value after its row is gone.
            closeCurrentStream();
            // Rows past the statement's max rows are silently dropped, as JDBC requires.
            if (m_isAfterLast
                || ((0 < m_maxRows) && (m_currentRow >= m_maxRows))
                || !getDSIResultSet().moveToNextRow())
            {
                // The checks above run in order: a finished cursor is not asked again, and once
                // max rows is reached moveToNextRow is not called, so the DSI cursor never
                // advances past the limit.
                m_isAfterLast = true;
                return false;
            }
            // Worked example with max rows 2: the first two calls return true and leave
            // m_currentRow at 2; the third sees 2 >= 2, sets m_isAfterLast and returns false
            // without moving the DSI cursor.
            ++m_currentRow;
            return true;
        }
        catch (Exception e)
        {
            // Any failure, including a runtime exception from the DSI layer, leaves as an
            // SQLException through the shared converter.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // A second close does nothing, so the DSI result set is closed and the parent notified at
        // most once.
        if (m_isOpen)
        {
            // The flag is cleared first, so if closing the stream or the DSI result set throws,
            // this object still reports itself as closed.
            m_isOpen = false;
            closeCurrentStream();
            getDSIResultSet().close();
            // Only an SStatement parent is told that this result set closed; metadata or array
            // parents get no call.
            if (m_parent instanceof SStatement)
            {
                ((SStatement) m_parent).resultSetClosed(this);
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Has no open check, so it can be called after close.
        return !m_isOpen;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return m_wasLastValueNull;
    }

    @Override
    public int getRow() throws SQLException
    {
        checkIfOpen();
        // Gives 0 once the end is reached and otherwise the row count, so on the third row it
        // returns 3; the long counter is cast to int.
        return m_isAfterLast ? 0 : (int) m_currentRow;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkIfOpen();
        // True only before the first next call; for an empty result, the first next sets
        // m_isAfterLast and this turns false.
        return (0 == m_currentRow) && !m_isAfterLast;
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkIfOpen();
        // Needs at least one row, so an empty result set is never after last: its next leaves
        // m_currentRow at 0 and this stays false.
        return m_isAfterLast && (0 < m_currentRow);
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkIfOpen();
        // True only while the cursor is on the first row and has not yet moved past the end.
        return (1 == m_currentRow) && !m_isAfterLast;
    }

    /**
     * Every scrolling or backward move below throws DRIVER_NOT_CAPABLE through notSupported, so
     * only next can move the cursor.
     */
    @Override
    public boolean isLast() throws SQLException { throw notSupported(); }

    @Override
    public void beforeFirst() throws SQLException { throw notSupported(); }

    @Override
    public void afterLast() throws SQLException { throw notSupported(); }

    @Override
    public boolean first() throws SQLException { throw notSupported(); }

    @Override
    public boolean last() throws SQLException { throw notSupported(); }

    @Override
    public boolean absolute(int row) throws SQLException { throw notSupported(); }

    @Override
    public boolean relative(int rows) throws SQLException { throw notSupported(); }

    @Override
    public boolean previous() throws SQLException { throw notSupported(); }

    // Properties -----------------------------------------------------------------------------

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkIfOpen();
        // Only FETCH_FORWARD is accepted, and nothing is stored; any other direction throws a
        // not-supported error rather than an invalid-argument error.
        if (FETCH_FORWARD != direction)
        {
            throw notSupported();
        }
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkIfOpen();
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, rows);
        checkIfOpen();
        // 0 is allowed; a negative count throws INVALID_ARGUMENT carrying the given value.
        if (0 > rows)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT, String.valueOf(rows));
        }
        m_fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkIfOpen();
        return m_fetchSize;
    }

    @Override
    public int getType() throws SQLException
    {
        checkIfOpen();
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkIfOpen();
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkIfOpen();
        // A fixed value: the holdability is not read from the statement or connection.
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        checkIfOpen();
        // Returns null when the parent is null or is not a Statement, such as a metadata parent.
        return (m_parent instanceof Statement) ? (Statement) m_parent : null;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        // The cast depends on the listener the constructor created.
        return ((WarningListener) m_warningListener).getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkIfOpen();
        ((WarningListener) m_warningListener).clear();
    }

    @Override
    public String getCursorName() throws SQLException { throw notSupported(); }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            checkIfOpen();
            // Makes sure the column list exists, since createResultSetMetadata passes it on.
            initializeColumnsIfNeeded();
            // The metadata object is built once and the same instance is returned on later calls.
            if (null == m_resultSetMetaData)
            {
                m_resultSetMetaData = createResultSetMetadata();
            }
            return m_resultSetMetaData;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel);
        checkIfOpen();
        // The label map is built on first use and then reused for every later lookup.
        if (null == m_columnNameMap)
        {
            initializeColumnNameMap();
        }
        // Both the stored labels and the query are upper-cased with Locale.ENGLISH, so "id" and
        // "ID" find the same column and the JVM's default locale cannot change the keys; a null
        // label finds nothing.
        Integer index = (null == columnLabel) ? null : m_columnNameMap.get(columnLabel.toUpperCase(Locale.ENGLISH));
        if (null == index)
        {
            // Unknown or null labels fail with INVALID_COLUMN_NAME carrying the label as given.
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_COLUMN_NAME, m_warningListener, ExceptionType.DEFAULT, columnLabel);
        }
        return index;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Delegates to the statement's shared unwrap helper, passing this result set's listener
        // for its errors.
        return SStatement.unwrap(this, iface, m_warningListener);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True for any interface or class this object is an instance of, including ResultSet and
        // subclasses' own types.
        return iface.isInstance(this);
    }

    // Getters by index -----------------------------------------------------------------------

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        // The SQL type passed to getValue only names the requested type in the error when
        // conversion fails; the lambda does the conversion.
        return getValue(columnIndex, Types.VARCHAR, (d, t) -> TypeConverter.toString(d, t));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        // This and the numeric getters below pass this result set's warning listener to the
        // converter, so any warning the conversion posts is returned by getWarnings.
        return getValue(columnIndex, Types.BOOLEAN, (d, t) -> TypeConverter.toBoolean(d, t, m_warningListener));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.TINYINT, (d, t) -> TypeConverter.toByte(d, t, m_warningListener));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.SMALLINT, (d, t) -> TypeConverter.toShort(d, t, m_warningListener));
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.INTEGER, (d, t) -> TypeConverter.toInt(d, t, m_warningListener));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.BIGINT, (d, t) -> TypeConverter.toLong(d, t, m_warningListener));
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.REAL, (d, t) -> TypeConverter.toFloat(d, t, m_warningListener));
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.DOUBLE, (d, t) -> TypeConverter.toDouble(d, t, m_warningListener));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.DECIMAL, (d, t) -> TypeConverter.toBigDecimal(d, t, m_warningListener));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        // Reads the full-scale value first and then rescales it with HALF_UP, so 2.345 with scale
        // 2 gives 2.35 and 2.344 gives 2.34; a SQL NULL stays null.
        BigDecimal value = getBigDecimal(columnIndex);
        return (null == value) ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.BINARY, (d, t) -> TypeConverter.toBytes(d, t, m_warningListener));
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.DATE, (d, t) -> TypeConverter.toDate(d, t, m_warningListener));
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.TIME, (d, t) -> TypeConverter.toTime(d, t, m_warningListener));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return getValue(columnIndex, Types.TIMESTAMP, (d, t) -> TypeConverter.toTimestamp(d, t, m_warningListener));
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        Date value = getDate(columnIndex);
        // A null value or null calendar returns the plain value; otherwise moveToZone shifts the
        // instant so the calendar's zone shows the same wall-clock time the default zone showed.
        return (null == value || null == cal) ? value : new Date(moveToZone(value, TimeZone.getDefault(), cal.getTimeZone()));
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        Time value = getTime(columnIndex);
        // Uses the same zone shift as getDate with a calendar, so a time shown as 10:00 in the
        // default zone becomes an instant shown as 10:00 in the calendar's zone.
        return (null == value || null == cal) ? value : new Time(moveToZone(value, TimeZone.getDefault(), cal.getTimeZone()));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        Timestamp value = getTimestamp(columnIndex);
        if (null == value || null == cal)
        {
            return value;
        }
        // The long constructor keeps only millisecond precision, so the nanoseconds are copied
        // back from the unshifted value.
        Timestamp result = new Timestamp(moveToZone(value, TimeZone.getDefault(), cal.getTimeZone()));
        result.setNanos(value.getNanos());
        return result;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        // The conversion uses the column's own type from its metadata; JAVA_OBJECT only names the
        // type in a conversion error.
        return getValue(columnIndex, Types.JAVA_OBJECT, (d, t) -> TypeConverter.toObject(d, t.getType()));
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        // A null or empty type map falls back to plain getObject; any entry in the map makes the
        // call throw not-supported.
        if (null != map && !map.isEmpty())
        {
            throw notSupported();
        }
        return getObject(columnIndex);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        // type must be non-null, since getName is called on it first; a class named by one of
        // s_objectTypes is converted to that SQL type's object form.
        for (int sqlType : s_objectTypes)
        {
            if (type.getName().equals(TypeNames.getClassName(sqlType)))
            {
                return type.cast(getValue(columnIndex, sqlType, (d, t) -> TypeConverter.toObject(d, sqlType)));
            }
        }
        // The java.time types go through the matching java.sql getter and are converted
        // afterwards, so a SQL NULL yields null.
        if (LocalDate.class == type)
        {
            return type.cast(Optional.ofNullable(getDate(columnIndex)).map(Date::toLocalDate).orElse(null));
        }
        if (LocalTime.class == type)
        {
            return type.cast(Optional.ofNullable(getTime(columnIndex)).map(Time::toLocalTime).orElse(null));
        }
        if (LocalDateTime.class == type)
        {
            return type.cast(
                Optional.ofNullable(getTimestamp(columnIndex)).map(Timestamp::toLocalDateTime).orElse(null));
        }
        // Fallback: the column's natural object is accepted when it is null or already an instance
        // of the requested class.
        Object value = getObject(columnIndex);
        if (null == value || type.isInstance(value))
        {
            return type.cast(value);
        }
        // Any other class fails with INVALID_COLUMN_TYPE naming the column index and the requested
        // class.
        throw ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_COLUMN_TYPE, m_warningListener, ExceptionType.DATA,
            String.valueOf(columnIndex), type.getName());
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        // The whole string is encoded as US-ASCII in memory, so a character outside ASCII becomes
        // '?'; setStream registers the stream so the next getter, next or close closes it.
        return (null == value) ? null : setStream(new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII)));
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        byte[] value = getBytes(columnIndex);
        // The whole byte value is read into memory before being wrapped, and the stream is
        // registered so the next getter call closes it.
        return (null == value) ? null : setStream(new ByteArrayInputStream(value));
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        // The reader wraps the full string already read, and is registered as the current stream.
        return (null == value) ? null : setStream(new StringReader(value));
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        // National-character getters return exactly what the plain string and reader getters
        // return.
        return getString(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return getCharacterStream(columnIndex);
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public Ref getRef(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public Clob getClob(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public Array getArray(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public URL getURL(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException { throw notSupported(); }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw notSupported(); }

    // Getters by label -----------------------------------------------------------------------

    @Override
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }

    /**
     * Each label getter resolves the label with findColumn first, so an unknown label fails there
     * with INVALID_COLUMN_NAME before the index getter runs.
     */
    @Override
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }

    @Override
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }

    @Override
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }

    @Override
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }

    @Override
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }

    @Override
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }

    @Override
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }

    @Override
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }

    @Override
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        return getObject(findColumn(columnLabel), type);
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }

    @Override
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }

    @Override
    public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }

    @Override
    public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }

    @Override
    public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }

    @Override
    public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }

    // Updates: this result set is read-only --------------------------------------------------

    @Override
    public boolean rowUpdated() throws SQLException { return false; }

    /**
     * These row-state queries answer false without an open check instead of throwing, since no row
     * can be changed.
     */
    @Override
    public boolean rowInserted() throws SQLException { return false; }

    @Override
    public boolean rowDeleted() throws SQLException { return false; }

    /**
     * Every row action, including moveToCurrentRow, throws INVALID_READONLY_ACTION through
     * readOnly.
     */
    @Override
    public void insertRow() throws SQLException { throw readOnly(); }

    @Override
    public void updateRow() throws SQLException { throw readOnly(); }

    @Override
    public void deleteRow() throws SQLException { throw readOnly(); }

    @Override
    public void refreshRow() throws SQLException { throw readOnly(); }

    @Override
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }

    @Override
    public void moveToInsertRow() throws SQLException { throw readOnly(); }

    @Override
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }

    /**
     * Update methods by index throw without checking the index, the row or whether the result set
     * is open.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException { throw readOnly(); }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw readOnly(); }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException { throw readOnly(); }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException { throw readOnly(); }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException { throw readOnly(); }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException { throw readOnly(); }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw readOnly(); }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException { throw readOnly(); }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException { throw readOnly(); }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }

    /**
     * Update methods by label do not call findColumn, so even an unknown label gets the read-only
     * error.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException { throw readOnly(); }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw readOnly(); }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException { throw readOnly(); }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException { throw readOnly(); }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException { throw readOnly(); }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException { throw readOnly(); }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw readOnly(); }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException { throw readOnly(); }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException { throw readOnly(); }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw readOnly(); }

    // Helpers for subclasses -----------------------------------------------------------------

    /**
     * Makes the metadata that getMetaData returns.
     */
    protected SResultSetMetaData createResultSetMetadata()
    {
        // Subclasses can override this; it needs the column list loaded, and it shares this result
        // set's logger and warning listener with the metadata.
        return new SResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    public void initializeColumnsIfNeeded()
    {
        // Once set, the list is never fetched again, so later changes to the DSI result set's
        // columns are not seen.
        if (null == m_resultSetColumns)
        {
            initializeResultSetColumns();
        }
    }

    protected void initializeResultSetColumns()
    {
        // Subclasses can override this to supply a different column list; it asks the DSI result
        // set through its core interface.
        m_resultSetColumns = getDSIResultSet().getSelectColumns();
    }

    /**
     * Maps each column label, upper-cased, to its 1-based index; the first column of a label wins.
     */
    protected void initializeColumnNameMap()
    {
        // findColumn may run before metadata is requested, so the column list is loaded here if
        // needed.
        initializeColumnsIfNeeded();
        m_columnNameMap = new HashMap<String, Integer>();
        // Walking from the last column to the first lets earlier columns overwrite later ones;
        // with labels A, B, a the map ends as A to 1 and B to 2.
        for (int i = m_resultSetColumns.size(); i > 0; --i)
        {
            String label = m_resultSetColumns.get(i - 1).getLabel();
            // A column with a null label is left out and can only be read by index.
            if (null != label)
            {
                m_columnNameMap.put(label.toUpperCase(Locale.ENGLISH), i);
            }
        }
    }

    protected List<ColumnMetadata> getResultSetColumns()
    {
        return m_resultSetColumns;
    }

    protected SResultSetMetaData getResultSetMetaData()
    {
        return m_resultSetMetaData;
    }

    protected void setResultSetMetadata(SResultSetMetaData in_metadata)
    {
        m_resultSetMetaData = in_metadata;
    }

    protected IResultSet getDSIResultSet()
    {
        // The cast relies on the DSI result set also implementing the core IResultSet interface.
        return (IResultSet) m_resultSet;
    }

    protected ILogger getLogger()
    {
        return m_logger;
    }

    protected IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * @return The DSI connection of the statement that made this result set, or null.
     */
    protected IConnection getParentConnection() throws SQLException
    {
        // Reaches the DSI connection through the parent statement's connection; any parent that is
        // not an SStatement gives null.
        return (m_parent instanceof SStatement) ? ((SStatement) m_parent).m_parentConnection.getDSIConnection() : null;
    }

    protected void checkIfOpen() throws SQLException
    {
        if (!m_isOpen)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.RESULTSET_CLOSED, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    protected void checkIfValidColumnNumber(int in_column) throws SQLException
    {
        // Columns are 1-based: with 3 columns, 0 and 4 are rejected with INVALID_COLUMN_INDEX and
        // 1 to 3 pass.
        if (1 > in_column || in_column > m_resultSetColumns.size())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_COLUMN_INDEX, m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_column));
        }
    }

    protected void checkIfValidRowNumber() throws SQLException
    {
        // No row is current before the first next call or after next has returned false.
        if (0 == m_currentRow || m_isAfterLast)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_ROW, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    /**
     * Closes the stream that the last stream getter returned, as the next getter call must.
     */
    protected void closeCurrentStream() throws SQLException
    {
        try
        {
            if (null != m_currentStream)
            {
                // Closing a byte-array stream or string reader frees nothing outside memory, but
                // it marks the handed-out stream as finished.
                m_currentStream.close();
            }
            // If close throws, this line is skipped and the field keeps the stream, so a later
            // call closes it again.
            m_currentStream = null;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Reads a column of the current row.
     *
     * @param columnIndex The 1-based column.
     * @param in_maxSize  The most characters or bytes to read, -1 for the whole value.
     */
    protected DataWrapper getData(int columnIndex, long in_maxSize) throws SQLException
    {
        try
        {
            // The column is checked before the row, so a bad index is reported even when no row is
            // current.
            checkIfValidColumnNumber(columnIndex);
            checkIfValidRowNumber();
            // A fresh wrapper per read keeps one column's value from leaking into the next read.
            DataWrapper data = new DataWrapper();
            // The DSI call takes a 0-based column and a starting offset of 0, so the value is read
            // from its beginning up to in_maxSize.
            getDSIResultSet().getData(columnIndex - 1, 0, in_maxSize, data);
            return data;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Reads a column of the current row and converts it with the getter; in_sqlType names the
     * requested type in the error when the value cannot be converted.
     */
    protected <T> T getValue(int columnIndex, int in_sqlType, Getter<T> in_getter) throws SQLException
    {
        try
        {
            // Every typed getter passes through here, so each one checks openness, closes the old
            // stream and updates the null flag in the same order.
            LogUtilities.logFunctionEntrance(m_logger, columnIndex);
            checkIfOpen();
            // Closing before the read keeps at most one handed-out stream open, as JDBC expects
            // when another column is read.
            closeCurrentStream();
            // -1 asks for the whole value; nothing in this class reads a partial value.
            DataWrapper data = getData(columnIndex, -1);
            // Recorded before conversion, so wasNull answers for this column even when the
            // converter then throws.
            m_wasLastValueNull = data.isNull();
            try
            {
                // The type metadata comes from the cached column list at the same 0-based position
                // getData used.
                return in_getter.get(data, m_resultSetColumns.get(columnIndex - 1).getTypeMetadata());
            }
            catch (IncorrectTypeException e)
            {
                // Only IncorrectTypeException becomes a typed-column error; any other failure goes
                // to the outer catch and its generic conversion.
                throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_COLUMN_TYPE, m_warningListener, ExceptionType.DATA,
                    String.valueOf(columnIndex), TypeNames.getTypeName(in_sqlType));
            }
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    protected SQLException notSupported()
    {
        // Returns the exception rather than throwing it, so callers write throw notSupported() and
        // the compiler sees the method end.
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    protected SQLException readOnly()
    {
        // Built like notSupported, but with the read-only message key and the default exception
        // type.
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_READONLY_ACTION, m_warningListener, ExceptionType.DEFAULT);
    }

    /**
     * @return The time whose wall clock in in_to shows what in_value shows in in_from.
     */
    static long moveToZone(java.util.Date in_value, TimeZone in_from, TimeZone in_to)
    {
        // wall is in_value's wall-clock time in in_from, written as if it were UTC; with the
        // default zone at UTC+1 and a value at 09:00 UTC, wall reads 10:00.
        long wall = in_value.getTime() + in_from.getOffset(in_value.getTime());
        // The in_to offset is looked up at wall and then again at the estimated instant, so a
        // daylight-saving change between the two picks the right offset; with in_to as UTC, 10:00
        // wall becomes the instant 10:00 UTC.
        return wall - in_to.getOffset(wall - in_to.getOffset(wall));
    }

    private <S extends Closeable> S setStream(S in_stream)
    {
        // The generic type lets callers return the same stream or reader type they passed in while
        // it is recorded as the one to close next.
        m_currentStream = in_stream;
        return in_stream;
    }
}
