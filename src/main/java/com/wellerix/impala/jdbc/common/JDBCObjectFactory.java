package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.IArray;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Creates the JDBC objects of the driver. Each JDBC version (and each driver) gives a subclass
 * that creates its own classes; the connection keeps the factory, so every object it creates
 * later comes from the same factory.
 */
public abstract class JDBCObjectFactory
{
    /**
     * @param in_nResultSetType The ResultSet type (ResultSet.TYPE_*) of the statement's results.
     */
    protected abstract SStatement createStatement(
        IStatement in_oStatement,
        SConnection in_oConnection,
        int in_nResultSetType) throws SQLException;

    /**
     * Every object the connection creates later comes from this factory.
     */
    protected abstract SConnection createConnection(IConnection in_oIConnection, String url)
        throws SQLException;

    protected abstract SConnectionHandle createConnectionHandle(
        SConnection nativeConn,
        SPooledConnection pooledConn) throws SQLException;

    protected abstract SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger)
        throws SQLException;

    /**
     * Returns the javax.sql type, so a subclass may give any PooledConnection implementation.
     */
    protected abstract PooledConnection createPooledConnection(SConnection sconnection)
        throws SQLException;

    /**
     * in_strSQL is the statement text, and in_nResultSetType is as for createStatement.
     */
    protected abstract SPreparedStatement createPreparedStatement(
        String in_strSQL,
        IStatement in_oStatement,
        SConnection in_oConnection,
        int in_nResultSetType) throws SQLException;

    /**
     * Takes the same arguments as createPreparedStatement. The callable statement runs as a
     * prepared statement.
     */
    protected abstract SCallableStatement createCallableStatement(
        String in_strSQL,
        IStatement in_oStatement,
        SConnection in_oConnection,
        int in_nResultSetType) throws SQLException;

    /**
     * Wraps a DSI result set; in_isConceptual tells that it can be made updatable.
     */
    public abstract ResultSet newResultSet(
        IResultSetParent in_parent,
        IResultSet in_dsiResultSet,
        boolean in_isConceptual,
        ILogger in_logger) throws SQLException;

    /**
     * The array is created for in_connection, and its warnings go to in_warningListener.
     */
    public abstract IJDBCArray newArray(
        IArray in_dsiArray,
        SConnection in_connection,
        IWarningListener in_warningListener,
        ILogger in_logger) throws SQLException;
}
