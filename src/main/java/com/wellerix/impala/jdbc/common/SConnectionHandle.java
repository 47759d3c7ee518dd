/*
 * Wraps one physical connection for a pooled caller. Each delegated Connection method runs through
 * call(), which first refuses work once the handle is closed and then runs the lambda on the
 * physical connection. It then swaps statements and metadata for proxies that point back to this
 * handle, and passes connection-class SQL errors to the pooled connection before rethrowing them.
 * The only state is the volatile closed flag. close() sets it and fires the closed event,
 * invalidate() sets it silently, and from then on every call() fails.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection handle that a pooled connection gives out. It passes every call to the physical
 * connection; closing it returns the physical connection to the pooled connection, and a
 * connection error on it is reported to the pooled connection's listeners.
 */
public abstract class SConnectionHandle implements Connection
{
    /**
     * One physical-connection operation as a lambda; methods with no result return null so that
     * void calls fit the same shape.
     */
    private interface Call<T>
    {
        T run(SConnection connection) throws SQLException;
    }

    private final SConnection m_connection;

    private final SPooledConnection m_pooledConnection;

    /**
     * Volatile so that a close or invalidate on one thread is seen by the next call() on another
     * thread.
     */
    private volatile boolean m_isClosed = false;

    protected SConnectionHandle(SConnection nativeConn, SPooledConnection pooledConn)
    {
        m_connection = nativeConn;
        m_pooledConnection = pooledConn;
    }

    /**
     * Runs the call on the physical connection; an error of SQL state class 08 (connection
     * exception) is reported to the pooled connection.
     */
    private <T> T call(Call<T> call) throws SQLException
    {
        // The closed error is built with the physical connection's warning listener, because the
        // handle has none of its own.
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONN_CLOSED, m_connection.m_warningListener, ExceptionType.DEFAULT);
        }
        try
        {
            // Every result goes through wrap; values that are not statements or metadata come back
            // unchanged.
            return wrap(call.run(m_connection));
        }
        catch (SQLException e)
        {
            // report hands back the same exception object, so the caller sees the original error
            // after any listener has been told.
            throw report(e);
        }
    }

    private SQLException report(SQLException e)
    {
        // Only SQL state class 08 counts, e.g. "08S01" fires connectionErrorOccurred while "42000"
        // does not; a null state is skipped.
        if (null != e.getSQLState() && e.getSQLState().startsWith("08"))
        {
            m_pooledConnection.fireConnectionErrorOccurred(e);
        }
        return e;
    }

    /**
     * Gives a statement or the metadata of the physical connection through a proxy whose
     * connection is this handle and whose errors are reported like the handle's.
     */
    @SuppressWarnings("unchecked")
    private <T> T wrap(T object)
    {
        // Tests run from most to least specific because CallableStatement extends
        // PreparedStatement, which extends Statement; checking Statement first would give a proxy
        // that cannot be cast to PreparedStatement.
        Class<?> type = (object instanceof CallableStatement) ? CallableStatement.class
            : (object instanceof PreparedStatement) ? PreparedStatement.class
            : (object instanceof Statement) ? Statement.class
            : (object instanceof DatabaseMetaData) ? DatabaseMetaData.class : null;
        if (null == type)
        {
            // Anything else, including null (instanceof is false for null), is returned as is.
            return object;
        }
        // The proxy implements only the one chosen interface and forwards each other call to the
        // real object.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
        {
            if ("getConnection".equals(method.getName()))
            {
                // getConnection answers this handle, not the physical connection, so code that
                // reaches the connection through a statement or the metadata still gets the pooled
                // view.
                return this;
            }
            if ("equals".equals(method.getName()))
            {
                // equals is true only for the proxy itself; forwarding it would hand the proxy to
                // the real object's equals, which compares against the unwrapped object.
                return proxy == args[0];
            }
            try
            {
                return method.invoke(object, args);
            }
            catch (InvocationTargetException e)
            {
                // Method.invoke wraps what the target throws; the cause is unwrapped, and an
                // SQLException goes through report so statement-level connection errors also reach
                // the pool listeners.
                throw (e.getCause() instanceof SQLException) ? report((SQLException) e.getCause()) : e.getCause();
            }
        });
    }

    /**
     * Closes the handle without telling the pooled connection's listeners.
     */
    void invalidate()
    {
        // After this, every call() fails with the closed error, and a later close() fires nothing
        // because the flag is already set.
        m_isClosed = true;
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.m_logger);
        // Only the first close fires the closed event; repeated closes do nothing and the physical
        // connection is left open.
        if (!m_isClosed)
        {
            m_isClosed = true;
            m_pooledConnection.fireConnectionClosed();
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return m_isClosed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // A closed handle answers false without asking the physical connection.
        return !m_isClosed && m_connection.isValid(timeout);
    }

    @Override
    public void abort(Executor executor) throws SQLException
    {
        // Unlike close, this aborts the physical connection itself and fires no event. The flag is
        // set only after abort returns, so if abort throws, the handle stays open.
        if (!m_isClosed)
        {
            m_connection.abort(executor);
            m_isClosed = true;
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // Called directly, because call() throws SQLException and this method may only declare
        // SQLClientInfoException; so no closed check or error report happens here.
        m_connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        m_connection.setClientInfo(properties);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // The handle answers for its own types first, e.g. unwrap(Connection.class) returns this
        // handle; other types are asked of the physical connection.
        return iface.isInstance(this) ? iface.cast(this) : call(c -> c.unwrap(iface));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this) || call(c -> c.isWrapperFor(iface));
    }

    /**
     * These one-line methods all forward through call(), so each gets the closed check, the proxy
     * wrapping and the 08 reporting.
     */
    @Override public Statement createStatement() throws SQLException { return call(c -> c.createStatement()); }
    @Override public Statement createStatement(int t, int cc) throws SQLException { return call(c -> c.createStatement(t, cc)); }
    @Override public Statement createStatement(int t, int cc, int h) throws SQLException { return call(c -> c.createStatement(t, cc, h)); }
    @Override public PreparedStatement prepareStatement(String s) throws SQLException { return call(c -> c.prepareStatement(s)); }
    @Override public PreparedStatement prepareStatement(String s, int k) throws SQLException { return call(c -> c.prepareStatement(s, k)); }
    @Override public PreparedStatement prepareStatement(String s, int[] k) throws SQLException { return call(c -> c.prepareStatement(s, k)); }
    @Override public PreparedStatement prepareStatement(String s, String[] k) throws SQLException { return call(c -> c.prepareStatement(s, k)); }
    @Override public PreparedStatement prepareStatement(String s, int t, int cc) throws SQLException { return call(c -> c.prepareStatement(s, t, cc)); }
    @Override public PreparedStatement prepareStatement(String s, int t, int cc, int h) throws SQLException { return call(c -> c.prepareStatement(s, t, cc, h)); }
    @Override public CallableStatement prepareCall(String s) throws SQLException { return call(c -> c.prepareCall(s)); }
    @Override public CallableStatement prepareCall(String s, int t, int cc) throws SQLException { return call(c -> c.prepareCall(s, t, cc)); }
    @Override public CallableStatement prepareCall(String s, int t, int cc, int h) throws SQLException { return call(c -> c.prepareCall(s, t, cc, h)); }
    @Override public String nativeSQL(String s) throws SQLException { return call(c -> c.nativeSQL(s)); }
    @Override public void setAutoCommit(boolean b) throws SQLException { call(c -> { c.setAutoCommit(b); return null; }); }
    @Override public boolean getAutoCommit() throws SQLException { return call(c -> c.getAutoCommit()); }
    @Override public void commit() throws SQLException { call(c -> { c.commit(); return null; }); }
    @Override public void rollback() throws SQLException { call(c -> { c.rollback(); return null; }); }
    @Override public void rollback(Savepoint p) throws SQLException { call(c -> { c.rollback(p); return null; }); }
    @Override public Savepoint setSavepoint() throws SQLException { return call(c -> c.setSavepoint()); }
    @Override public Savepoint setSavepoint(String n) throws SQLException { return call(c -> c.setSavepoint(n)); }
    @Override public void releaseSavepoint(Savepoint p) throws SQLException { call(c -> { c.releaseSavepoint(p); return null; }); }
    /**
     * The metadata comes back as a DatabaseMetaData proxy, so its getConnection returns this
     * handle.
     */
    @Override public DatabaseMetaData getMetaData() throws SQLException { return call(c -> c.getMetaData()); }
    @Override public void setReadOnly(boolean b) throws SQLException { call(c -> { c.setReadOnly(b); return null; }); }
    @Override public boolean isReadOnly() throws SQLException { return call(c -> c.isReadOnly()); }
    @Override public void setCatalog(String s) throws SQLException { call(c -> { c.setCatalog(s); return null; }); }
    @Override public String getCatalog() throws SQLException { return call(c -> c.getCatalog()); }
    @Override public void setSchema(String s) throws SQLException { call(c -> { c.setSchema(s); return null; }); }
    @Override public String getSchema() throws SQLException { return call(c -> c.getSchema()); }
    @Override public void setTransactionIsolation(int l) throws SQLException { call(c -> { c.setTransactionIsolation(l); return null; }); }
    @Override public int getTransactionIsolation() throws SQLException { return call(c -> c.getTransactionIsolation()); }
    @Override public SQLWarning getWarnings() throws SQLException { return call(c -> c.getWarnings()); }
    @Override public void clearWarnings() throws SQLException { call(c -> { c.clearWarnings(); return null; }); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { return call(c -> c.getTypeMap()); }
    @Override public void setTypeMap(Map<String, Class<?>> m) throws SQLException { call(c -> { c.setTypeMap(m); return null; }); }
    @Override public void setHoldability(int h) throws SQLException { call(c -> { c.setHoldability(h); return null; }); }
    @Override public int getHoldability() throws SQLException { return call(c -> c.getHoldability()); }
    @Override public Clob createClob() throws SQLException { return call(c -> c.createClob()); }
    @Override public Blob createBlob() throws SQLException { return call(c -> c.createBlob()); }
    @Override public NClob createNClob() throws SQLException { return call(c -> c.createNClob()); }
    @Override public SQLXML createSQLXML() throws SQLException { return call(c -> c.createSQLXML()); }
    @Override public Array createArrayOf(String n, Object[] e) throws SQLException { return call(c -> c.createArrayOf(n, e)); }
    @Override public Struct createStruct(String n, Object[] a) throws SQLException { return call(c -> c.createStruct(n, a)); }
    @Override public String getClientInfo(String n) throws SQLException { return call(c -> c.getClientInfo(n)); }
    @Override public Properties getClientInfo() throws SQLException { return call(c -> c.getClientInfo()); }
    @Override public void setNetworkTimeout(Executor e, int ms) throws SQLException { call(c -> { c.setNetworkTimeout(e, ms); return null; }); }
    @Override public int getNetworkTimeout() throws SQLException { return call(c -> c.getNetworkTimeout()); }
}
