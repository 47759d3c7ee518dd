/*
 * Backs a JDBC DataSource and ConnectionPoolDataSource with a stored URL and credentials. Each
 * connection request builds fresh settings from the user and password, checks the URL prefix, lets
 * the subclass parse the rest, then opens the connection through AbstractDriver with the
 * process-wide DSI driver. Pooled connections wrap such a connection using an object factory
 * created lazily per data source. The static initialize must run before the first connection,
 * since a null DSI driver class name makes loading the driver fail.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * The base of the data source: it connects to its URL with its user and password, and gives
 * plain or pooled connections.
 */
public abstract class AbstractDataSource implements DataSource, ConnectionPoolDataSource
{
    /**
     * Shared by all instances; connect passes it to AbstractDriver.getDSIDriver to find or load
     * the DSI driver.
     */
    private static String s_dsiDriverClassName;

    private String m_url;

    private String m_user;

    private String m_password;

    private int m_loginTimeout = 0;

    private PrintWriter m_logWriter;

    /**
     * Created on first use by getObjectFactory and reused for later connections of this data
     * source.
     */
    private JDBCObjectFactory m_objectFactory;

    /**
     * @param dsiDriverClassName The class name of the DSI driver, loaded on the first connection.
     */
    public static void initialize(String dsiDriverClassName)
    {
        s_dsiDriverClassName = dsiDriverClassName;
    }

    /**
     * The URL is checked only when a connection is made, not here.
     */
    public void setURL(String url)
    {
        m_url = url;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return connect(m_user, m_password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException
    {
        // These credentials apply to this call only; the stored user and password fields are left
        // unchanged.
        return connect(user, password);
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException
    {
        return getPooledConnection(m_user, m_password);
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        // The pooled connection wraps a connection opened exactly as getConnection would, so an
        // invalid URL fails here too.
        return getObjectFactory().createPooledConnection(connect(user, password));
    }

    @Override
    public int getLoginTimeout() throws SQLException
    {
        return m_loginTimeout;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException
    {
        m_loginTimeout = seconds;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException
    {
        return m_logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException
    {
        m_logWriter = out;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Fails with an invalid argument error unless this object is an instance of iface.
        return BaseStatement.unwrap(this, iface, null);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    protected abstract String getSubProtocol();

    /**
     * Parses the part of the URL after "jdbc:<sub protocol>:" into the settings.
     *
     * @return False if the URL is not valid.
     */
    protected abstract boolean parseSubName(String subName, Properties info);

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    private SConnection connect(String user, String password) throws SQLException
    {
        // Fresh per call, so settings parsed from the URL never carry over to a later connect; a
        // null user or password is simply left out.
        Properties settings = new Properties();
        if (null != user)
        {
            settings.put("UID", user);
        }
        if (null != password)
        {
            settings.put("PWD", password);
        }
        String prefix = "jdbc:" + getSubProtocol() + ":";
        // A null URL, a wrong prefix or a sub name the subclass rejects all raise the same invalid
        // URL error; String.valueOf puts the text "null" in the message for a null URL.
        if (null == m_url || !m_url.startsWith(prefix)
            || !parseSubName(m_url.substring(prefix.length()), settings))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_URL, null, ExceptionType.DEFAULT, String.valueOf(m_url));
        }
        // AbstractDriver.connect copies "user" and "password" into UID and PWD only when those are
        // absent, so the credentials set above take precedence.
        return AbstractDriver.connect(
            AbstractDriver.getDSIDriver(s_dsiDriverClassName), getObjectFactory(), m_url, settings);
    }

    /**
     * Synchronized so concurrent first connections create a single factory for this data source.
     */
    private synchronized JDBCObjectFactory getObjectFactory()
    {
        if (null == m_objectFactory)
        {
            m_objectFactory = createJDBCObjectFactory();
        }
        return m_objectFactory;
    }
}
