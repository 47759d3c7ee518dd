/*
 * Gives a JDBC CallableStatement that runs exactly like the SPreparedStatement it extends. Every
 * output-parameter method, registration and getter alike, throws the exception built by
 * notSupported, and so does wasNull. Each name-based method first resolves the name through
 * getParameterIndex and then calls the matching index-based method; for setters, that is the one
 * inherited through SPreparedStatement. Because getParameterIndex itself throws here, each
 * name-based call fails before any value is touched. A subclass that overrides getParameterIndex
 * or the index-based getters changes both paths at once.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.wellerix.impala.utilities.JDBCVersion;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A callable statement. The server has no output parameters and no named parameters, so it runs
 * as a prepared statement; registering or reading output parameters is not supported.
 */
public class SCallableStatement extends SPreparedStatement implements CallableStatement
{
    /**
     * Takes the same arguments as a prepared statement and adds no state of its own.
     */
    public SCallableStatement(
        String in_sql,
        IStatement in_statement,
        SConnection in_connection,
        int in_resultSetType,
        JDBCVersion in_jdbcVersion) throws SQLException
    {
        // All arguments pass unchanged, so the SQL, result-set type and JDBC version behave as for
        // SPreparedStatement.
        super(in_sql, in_statement, in_connection, in_resultSetType, in_jdbcVersion);
    }

    /**
     * @return The index of a named parameter.
     */
    protected int getParameterIndex(String in_parameterName) throws SQLException { throw notSupported(); }

    /**
     * Protected registration hook; it throws like the public registerOutParameter methods, so no
     * registration is ever stored.
     */
    protected void registerOutputParameter(int in_index, IJDBCExecution.OutputParameterRegistration in_registration)
        throws SQLException { throw notSupported(); }

    /**
     * Throws for every sqlType, before the index is checked against the statement's parameters.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { throw notSupported(); }

    /**
     * The scale is ignored; the call throws as the two-argument form does.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { throw notSupported(); }

    /**
     * typeName is not looked up; the call throws.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw notSupported(); }

    /**
     * Name-based registration: getParameterIndex runs first and throws, so the index-based
     * overload is never reached here.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        // If a subclass makes getParameterIndex return an index, this still ends in the
        // index-based overload above, which throws unless it is overridden too.
        registerOutParameter(getParameterIndex(parameterName), sqlType);
    }

    /**
     * Same name-to-index route as above, with the scale passed through unchanged.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        registerOutParameter(getParameterIndex(parameterName), sqlType, scale);
    }

    /**
     * typeName travels unchanged to the index-based overload.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(getParameterIndex(parameterName), sqlType, typeName);
    }

    /**
     * With no readable output parameter there is no last value to test, so this throws instead of
     * returning false.
     */
    @Override
    public boolean wasNull() throws SQLException { throw notSupported(); }

    /**
     * The index-based getters below all throw whatever the index, out-of-range ones included,
     * since no output value is ever kept.
     */
    @Override
    public String getString(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public byte getByte(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public short getShort(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public int getInt(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public long getLong(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public float getFloat(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public double getDouble(int parameterIndex) throws SQLException { throw notSupported(); }

    /**
     * Deprecated form with an explicit scale; it throws like the unscaled getBigDecimal.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw notSupported(); }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public Date getDate(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public Time getTime(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException { throw notSupported(); }

    /**
     * No value or type conversion happens; the call throws before the index is used.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { throw notSupported(); }

    /**
     * The type map is not examined, so even a null or empty map throws.
     */
    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw notSupported(); }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException { throw notSupported(); }

    /**
     * Array output values are not supported either; the call throws before any array object could
     * be built.
     */
    @Override
    public Array getArray(int parameterIndex) throws SQLException { throw notSupported(); }

    /**
     * The Calendar is not consulted; the call throws like the form without it.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw notSupported(); }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw notSupported(); }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw notSupported(); }

    @Override
    public URL getURL(int parameterIndex) throws SQLException { throw notSupported(); }

    /**
     * RowId, NClob and SQLXML output values throw the same way as the rest.
     */
    @Override
    public RowId getRowId(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public String getNString(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw notSupported(); }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException { throw notSupported(); }

    /**
     * The requested class is not checked, so no conversion error can arise; the notSupported
     * exception comes first.
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw notSupported(); }

    /**
     * The name-based getters from here on evaluate getParameterIndex as the argument expression,
     * so its exception surfaces before the index-based getter runs.
     */
    @Override
    public String getString(String parameterName) throws SQLException { return getString(getParameterIndex(parameterName)); }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException { return getBoolean(getParameterIndex(parameterName)); }

    @Override
    public byte getByte(String parameterName) throws SQLException { return getByte(getParameterIndex(parameterName)); }

    @Override
    public short getShort(String parameterName) throws SQLException { return getShort(getParameterIndex(parameterName)); }

    @Override
    public int getInt(String parameterName) throws SQLException { return getInt(getParameterIndex(parameterName)); }

    @Override
    public long getLong(String parameterName) throws SQLException { return getLong(getParameterIndex(parameterName)); }

    @Override
    public float getFloat(String parameterName) throws SQLException { return getFloat(getParameterIndex(parameterName)); }

    @Override
    public double getDouble(String parameterName) throws SQLException { return getDouble(getParameterIndex(parameterName)); }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException { return getBytes(getParameterIndex(parameterName)); }

    /**
     * Each name-based getter resolves the name again on every call; no name-to-index mapping is
     * cached here.
     */
    @Override
    public Date getDate(String parameterName) throws SQLException { return getDate(getParameterIndex(parameterName)); }

    @Override
    public Time getTime(String parameterName) throws SQLException { return getTime(getParameterIndex(parameterName)); }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException { return getTimestamp(getParameterIndex(parameterName)); }

    @Override
    public Object getObject(String parameterName) throws SQLException { return getObject(getParameterIndex(parameterName)); }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { return getBigDecimal(getParameterIndex(parameterName)); }

    /**
     * The map goes through unchanged to the index-based getObject, which throws without looking at
     * it.
     */
    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { return getObject(getParameterIndex(parameterName), map); }

    @Override
    public Ref getRef(String parameterName) throws SQLException { return getRef(getParameterIndex(parameterName)); }

    @Override
    public Blob getBlob(String parameterName) throws SQLException { return getBlob(getParameterIndex(parameterName)); }

    @Override
    public Clob getClob(String parameterName) throws SQLException { return getClob(getParameterIndex(parameterName)); }

    @Override
    public Array getArray(String parameterName) throws SQLException { return getArray(getParameterIndex(parameterName)); }

    /**
     * The Calendar forms pass cal through unchanged to the index-based getter.
     */
    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException { return getDate(getParameterIndex(parameterName), cal); }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException { return getTime(getParameterIndex(parameterName), cal); }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { return getTimestamp(getParameterIndex(parameterName), cal); }

    @Override
    public URL getURL(String parameterName) throws SQLException { return getURL(getParameterIndex(parameterName)); }

    @Override
    public RowId getRowId(String parameterName) throws SQLException { return getRowId(getParameterIndex(parameterName)); }

    @Override
    public NClob getNClob(String parameterName) throws SQLException { return getNClob(getParameterIndex(parameterName)); }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException { return getSQLXML(getParameterIndex(parameterName)); }

    @Override
    public String getNString(String parameterName) throws SQLException { return getNString(getParameterIndex(parameterName)); }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException { return getNCharacterStream(getParameterIndex(parameterName)); }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException { return getCharacterStream(getParameterIndex(parameterName)); }

    /**
     * The Class argument is forwarded as given, so T is fixed by the caller.
     */
    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException { return getObject(getParameterIndex(parameterName), type); }

    /**
     * Name-based setters delegate to the index-based setters inherited through SPreparedStatement,
     * so any binding logic lives there; here the lookup throws first and no value is bound.
     */
    @Override
    public void setURL(String parameterName, URL x) throws SQLException { setURL(getParameterIndex(parameterName), x); }

    /**
     * sqlType is passed unchanged to the inherited setNull.
     */
    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException { setNull(getParameterIndex(parameterName), sqlType); }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException { setBoolean(getParameterIndex(parameterName), x); }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException { setByte(getParameterIndex(parameterName), x); }

    @Override
    public void setShort(String parameterName, short x) throws SQLException { setShort(getParameterIndex(parameterName), x); }

    @Override
    public void setInt(String parameterName, int x) throws SQLException { setInt(getParameterIndex(parameterName), x); }

    @Override
    public void setLong(String parameterName, long x) throws SQLException { setLong(getParameterIndex(parameterName), x); }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException { setFloat(getParameterIndex(parameterName), x); }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException { setDouble(getParameterIndex(parameterName), x); }

    /**
     * A null value is forwarded as is; the index-based setter that would handle it is not reached
     * while the lookup throws.
     */
    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { setBigDecimal(getParameterIndex(parameterName), x); }

    @Override
    public void setString(String parameterName, String x) throws SQLException { setString(getParameterIndex(parameterName), x); }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException { setBytes(getParameterIndex(parameterName), x); }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException { setDate(getParameterIndex(parameterName), x); }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException { setTime(getParameterIndex(parameterName), x); }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { setTimestamp(getParameterIndex(parameterName), x); }

    /**
     * The int-length stream setters route to the int-length index overloads, and the long-length
     * ones further down to the long-length ones, so each keeps its own length type.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { setAsciiStream(getParameterIndex(parameterName), x, length); }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { setBinaryStream(getParameterIndex(parameterName), x, length); }

    /**
     * targetSqlType and scale pass unchanged to the four-argument index-based setObject.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { setObject(getParameterIndex(parameterName), x, targetSqlType, scale); }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { setObject(getParameterIndex(parameterName), x, targetSqlType); }

    /**
     * The untyped form forwards only x; the lookup still runs first.
     */
    @Override
    public void setObject(String parameterName, Object x) throws SQLException { setObject(getParameterIndex(parameterName), x); }

    @Override
    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException { setCharacterStream(getParameterIndex(parameterName), x, length); }

    /**
     * cal is forwarded with the value; the name is resolved before either is used.
     */
    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { setDate(getParameterIndex(parameterName), x, cal); }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { setTime(getParameterIndex(parameterName), x, cal); }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { setTimestamp(getParameterIndex(parameterName), x, cal); }

    /**
     * typeName is handed to the inherited three-argument setNull unchanged.
     */
    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { setNull(getParameterIndex(parameterName), sqlType, typeName); }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException { setRowId(getParameterIndex(parameterName), x); }

    @Override
    public void setNString(String parameterName, String x) throws SQLException { setNString(getParameterIndex(parameterName), x); }

    /**
     * The reader is passed on unread; because the lookup throws first, no characters are consumed
     * and the reader is not closed here.
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException { setNCharacterStream(getParameterIndex(parameterName), x, length); }

    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException { setNClob(getParameterIndex(parameterName), x); }

    @Override
    public void setClob(String parameterName, Reader x, long length) throws SQLException { setClob(getParameterIndex(parameterName), x, length); }

    /**
     * Stream and length go untouched to the inherited setBlob(int, InputStream, long).
     */
    @Override
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException { setBlob(getParameterIndex(parameterName), x, length); }

    @Override
    public void setNClob(String parameterName, Reader x, long length) throws SQLException { setNClob(getParameterIndex(parameterName), x, length); }

    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException { setSQLXML(getParameterIndex(parameterName), x); }

    /**
     * Takes a Blob object, unlike the stream form above; both resolve the name the same way.
     */
    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException { setBlob(getParameterIndex(parameterName), x); }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException { setClob(getParameterIndex(parameterName), x); }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { setAsciiStream(getParameterIndex(parameterName), x, length); }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { setBinaryStream(getParameterIndex(parameterName), x, length); }

    @Override
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException { setCharacterStream(getParameterIndex(parameterName), x, length); }

    /**
     * The stream setters without a length forward only the stream, matching the inherited
     * two-argument overloads.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { setAsciiStream(getParameterIndex(parameterName), x); }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { setBinaryStream(getParameterIndex(parameterName), x); }

    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException { setCharacterStream(getParameterIndex(parameterName), x); }

    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException { setNCharacterStream(getParameterIndex(parameterName), x); }

    @Override
    public void setClob(String parameterName, Reader x) throws SQLException { setClob(getParameterIndex(parameterName), x); }

    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException { setBlob(getParameterIndex(parameterName), x); }

    /**
     * Last of the name-based setters; like all of them, it binds nothing unless getParameterIndex
     * is overridden to return an index.
     */
    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException { setNClob(getParameterIndex(parameterName), x); }
}
