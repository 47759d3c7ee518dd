package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection held by a connection pool. getConnection() gives out a handle over it;
 * the listeners hear when the handle is closed and when a connection error occurs.
 */
public class SPooledConnection implements PooledConnection
{
    /**
     * The physical connection.
     */
    protected SConnection m_connection;

    private SConnectionHandle m_handle;

    private boolean m_isClosed = false;

    /**
     * Listeners may be added or removed while an event is being fired; each loop walks the list as
     * it stood when the loop began.
     */
    private final List<ConnectionEventListener> m_listeners =
        new CopyOnWriteArrayList<ConnectionEventListener>();

    public SPooledConnection(SConnection connection)
    {
        m_connection = connection;
    }

    /**
     * Returns a new handle over the physical connection; a handle given out before is closed.
     */
    @Override
    public synchronized Connection getConnection() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.m_logger);
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONN_CLOSED, m_connection.m_warningListener, ExceptionType.DEFAULT);
        }
        if (null != m_handle)
        {
            // Only one handle is usable at a time. An earlier handle stops working as soon as a
            // new one is given out.
            m_handle.invalidate();
        }
        m_handle = m_connection.m_objectFactory.createConnectionHandle(m_connection, this);
        return m_handle;
    }

    @Override
    public synchronized void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.m_logger);
        if (null != m_handle)
        {
            m_handle.invalidate();
            m_handle = null;
        }
        // The flag is set before the physical close, so getConnection refuses even if that close
        // throws.
        m_isClosed = true;
        m_connection.close();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        m_listeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        m_listeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
    }

    /**
     * Tells the listeners that the application closed its handle.
     */
    void fireConnectionClosed()
    {
        // Only the handle is cleared under the lock. Listeners then run without holding this
        // object's monitor, so a slow listener does not block getConnection or close on other
        // threads.
        synchronized (this)
        {
            m_handle = null;
        }
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener listener : m_listeners)
        {
            listener.connectionClosed(event);
        }
    }

    /**
     * Tells the listeners that the physical connection can no longer be used.
     */
    void fireConnectionErrorOccurred(SQLException e)
    {
        // The event carries the exception, so listeners can tell why the physical connection
        // failed.
        ConnectionEvent event = new ConnectionEvent(this, e);
        for (ConnectionEventListener listener : m_listeners)
        {
            listener.connectionErrorOccurred(event);
        }
    }
}
