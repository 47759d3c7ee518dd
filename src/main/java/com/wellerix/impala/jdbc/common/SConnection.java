package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.DefaultMessageSource;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.WarningListener;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * The JDBC connection over a DSI connection. Statements and metadata come from the JDBC object
 * factory of the connection.
 */
public abstract class SConnection implements Connection
{
    /**
     * The DSI connection.
     */
    protected IConnection m_connection;

    protected ILogger m_logger;

    /**
     * Collects the warnings of the connection; it is also the warning listener of the DSI
     * connection.
     */
    protected WarningListener m_warningListener;

    /**
     * Held while the transaction state changes.
     */
    protected Object m_transactionLock = new Object();

    /**
     * Creates the statements and metadata of this connection.
     */
    protected JDBCObjectFactory m_objectFactory;

    protected String m_url;

    private volatile boolean m_isClosed = false;

    private boolean m_autoCommit = true;

    private boolean m_readOnly = false;

    private int m_transactionIsolation = Connection.TRANSACTION_NONE;

    private int m_holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

    private DatabaseMetaData m_metaData;

    private final Properties m_clientInfo = new Properties();

    /**
     * The statements made by this connection, closed with it.
     */
    private final Set<Statement> m_statements =
        Collections.newSetFromMap(new WeakHashMap<Statement, Boolean>());

    /**
     * @param connection The DSI connection, already connected.
     * @param url The JDBC connection URL.
     * @throws SQLException
     */
    protected SConnection(IConnection connection, String url) throws SQLException
    {
        this(connection, url, null);
    }

    /**
     * @param connection The DSI connection, already connected.
     * @param url The JDBC connection URL.
     * @param factory The factory of the statements and metadata; when null, the driver sets it.
     * @throws SQLException
     */
    protected SConnection(IConnection connection, String url, JDBCObjectFactory factory)
        throws SQLException
    {
        m_connection = connection;
        m_url = url;
        m_objectFactory = factory;
        m_logger = connection.getConnectionLog();
        IWarningListener listener = connection.getWarningListener();
        if (!(listener instanceof WarningListener))
        {
            listener = new WarningListener(DefaultMessageSource.getDefault(), null);
            connection.setWarningListener(listener);
        }
        m_warningListener = (WarningListener)listener;
    }

    public IConnection getDSIConnection()
    {
        return m_connection;
    }

    public JDBCObjectFactory getObjectFactory()
    {
        return m_objectFactory;
    }

    public ILogger getLogger()
    {
        return m_logger;
    }

    public WarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return createStatement(resultSetType, resultSetConcurrency, m_holdability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, resultSetType, resultSetConcurrency, resultSetHoldability);
        checkIfOpen();
        try
        {
            return register(m_objectFactory.createStatement(
                m_connection.createStatement(), this, resultSetType));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        if (Statement.NO_GENERATED_KEYS != autoGeneratedKeys)
        {
            throw notSupported();
        }
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, m_holdability);
    }

    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        checkIfOpen();
        try
        {
            return register(m_objectFactory.createPreparedStatement(
                sql, m_connection.createStatement(), this, resultSetType));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        return prepareCall(sql, resultSetType, resultSetConcurrency, m_holdability);
    }

    @Override
    public CallableStatement prepareCall(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        checkIfOpen();
        try
        {
            return register(m_objectFactory.createCallableStatement(
                sql, m_connection.createStatement(), this, resultSetType));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        checkIfOpen();
        return sql;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, autoCommit);
        checkIfOpen();
        synchronized (m_transactionLock)
        {
            m_autoCommit = autoCommit;
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return m_autoCommit;
    }

    /**
     * The data source has no transactions: every statement is committed when it runs.
     */
    @Override
    public void commit() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
    }

    @Override
    public void rollback() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        throw notSupported();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_isClosed)
        {
            return;
        }
        m_isClosed = true;
        try
        {
            List<Statement> statements;
            synchronized (m_statements)
            {
                statements = new ArrayList<Statement>(m_statements);
                m_statements.clear();
            }
            for (Statement statement : statements)
            {
                statement.close();
            }
            m_connection.disconnect();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return m_isClosed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        synchronized (this)
        {
            if (null == m_metaData)
            {
                m_metaData = m_objectFactory.createDatabaseMetaData(this, m_logger);
            }
            return m_metaData;
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, readOnly);
        checkIfOpen();
        m_readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return m_readOnly;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog);
        setStringProperty(IConnection.PROP_CURRENT_CATALOG, catalog);
    }

    @Override
    public String getCatalog() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return getStringProperty(IConnection.PROP_CURRENT_CATALOG);
    }

    @Override
    public void setSchema(String schema) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, schema);
        setStringProperty(IConnection.PROP_CURRENT_SCHEMA, schema);
    }

    @Override
    public String getSchema() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return getStringProperty(IConnection.PROP_CURRENT_SCHEMA);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, level);
        checkIfOpen();
        m_transactionIsolation = level;
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return m_transactionIsolation;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return m_warningListener.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        m_warningListener.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return new HashMap<String, Class<?>>();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, holdability);
        checkIfOpen();
        m_holdability = holdability;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return m_holdability;
    }

    @Override
    public Clob createClob() throws SQLException
    {
        throw notSupported();
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        throw notSupported();
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        throw notSupported();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        throw notSupported();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, timeout);
        if (0 > timeout)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT, String.valueOf(timeout));
        }
        return !m_isClosed;
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        LogUtilities.logFunctionEntrance(m_logger, name, value);
        checkClientInfo();
        if (null == value)
        {
            m_clientInfo.remove(name);
        }
        else
        {
            m_clientInfo.setProperty(name, value);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        LogUtilities.logFunctionEntrance(m_logger, properties);
        checkClientInfo();
        m_clientInfo.clear();
        m_clientInfo.putAll(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, name);
        checkIfOpen();
        return m_clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        return (Properties)m_clientInfo.clone();
    }

    @Override
    public void abort(Executor executor) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, executor);
        if (!m_isClosed)
        {
            executor.execute(() -> {
                try
                {
                    close();
                }
                catch (SQLException e)
                {
                    LogUtilities.logError(e, m_logger);
                }
            });
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        throw notSupported();
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        throw notSupported();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT, iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    /**
     * @throws SQLException If the connection is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONN_CLOSED, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    /**
     * @return The "not supported" error.
     */
    protected SQLException notSupported()
    {
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    private <T extends Statement> T register(T statement)
    {
        synchronized (m_statements)
        {
            m_statements.add(statement);
        }
        return statement;
    }

    private void checkClientInfo() throws SQLClientInfoException
    {
        try
        {
            checkIfOpen();
        }
        catch (SQLException e)
        {
            throw new SQLClientInfoException(
                e.getMessage(), e.getSQLState(), new HashMap<String, ClientInfoStatus>(), e);
        }
    }

    private void setStringProperty(int key, String value) throws SQLException
    {
        checkIfOpen();
        try
        {
            m_connection.setProperty(key, new Variant(Variant.TYPE_STRING, value));
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private String getStringProperty(int key) throws SQLException
    {
        checkIfOpen();
        try
        {
            Variant value = m_connection.getProperty(key);
            return (null == value) ? null : value.getString();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }
}
