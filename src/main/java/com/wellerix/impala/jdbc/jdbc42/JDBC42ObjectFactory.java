package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.IArray;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.jdbc.common.JDBCObjectFactory;
import com.wellerix.impala.jdbc.common.SCallableStatement;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SConnectionHandle;
import com.wellerix.impala.jdbc.common.SDatabaseMetaData;
import com.wellerix.impala.jdbc.common.SPooledConnection;
import com.wellerix.impala.jdbc.common.SPreparedStatement;
import com.wellerix.impala.jdbc.common.SStatement;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * This class is to be used to generate the different JDBC objects depending on 
 * the JVM version that we are using to run the S driver. Since this class is being used
 * to create the SConnection's it should throw an SQLException.
 */
@Deprecated
public class JDBC42ObjectFactory extends JDBCObjectFactory
{
    /**
     * Protected Constructor
     */
    protected JDBC42ObjectFactory()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see JDBCObjectFactory#createStatement()
     */
    @Override
    protected SStatement createStatement(
        IStatement in_oStatement,
        SConnection in_oConnection,
        int in_nResultSetType) throws SQLException
    {
        // Each factory method returns the 4.2 subclass so the objects expose JDBC 4.2 behaviour.
        return new S42Statement(
            in_oStatement,
            in_oConnection,
            in_nResultSetType);
    }

    /**
     * Create the S Connection object with url.
     *
     * @return ideally S42Connection object.
     * @throws SQLException 
     */
    @Override
    protected SConnection createConnection(
        IConnection in_oIConnection,
        String url) throws SQLException
    {
        // Passes this factory to the connection so objects it creates later come from the same 4.2
        // factory.
        return new S42Connection(
            in_oIConnection,
            url,
            this);
    }

    @Override
    protected SConnectionHandle createConnectionHandle(
        SConnection nativeConn,
        SPooledConnection pooledConn) throws SQLException
    {
        return new S42ConnectionHandle(nativeConn, pooledConn);
    }

    @Override
    protected SDatabaseMetaData createDatabaseMetaData(
        final SConnection         connection,
        final ILogger             logger) throws SQLException
    {
        return new S42DatabaseMetaData(connection, logger);
    }

    @Override
    protected PooledConnection createPooledConnection(
        SConnection sconnection) throws SQLException
    {
        return new S42PooledConnection(sconnection);
    }

    @Override
    protected SPreparedStatement createPreparedStatement(
        String in_strSQL,
        IStatement in_oStatement,
        SConnection in_oConnection,
        int in_nResultSetType) throws SQLException
    {
        return new S42PreparedStatement(in_strSQL, in_oStatement, in_oConnection, in_nResultSetType);
    }

    @Override
    protected SCallableStatement createCallableStatement(
        String in_strSQL,
        IStatement in_oStatement, 
        SConnection in_oConnection, 
        int in_nResultSetType) throws SQLException
    {
        return new S42CallableStatement(in_strSQL, in_oStatement, in_oConnection, in_nResultSetType);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see JDBCObjectFactory#newResultSet()
     */
    @Override
    public ResultSet newResultSet(
        IResultSetParent in_parent,
        IResultSet in_dsiResultSet,
        boolean in_isConceptual,
        ILogger in_logger) throws SQLException
    {
        // Parents that are not SStatement, such as metadata or array owners, give a result set
        // with a null parent statement.
        SStatement parent = (in_parent instanceof SStatement) ? (SStatement)in_parent : null;
        // The cast assumes every future IResultSet also implements the core DSI IResultSet; any
        // other implementation throws ClassCastException.
        com.wellerix.impala.dsi.dataengine.interfaces.IResultSet dsiResultSet = (com.wellerix.impala.dsi.dataengine.interfaces.IResultSet)in_dsiResultSet;
        if (in_isConceptual)
        {
            // JDBC requires that by default a ResultSet should be read only.
            // isConceptuallyUpdatable is used as an indicator from the DSI driver
            // that this ResultSet can be made updatable when CONCUR_UPDATABLE
            // is set by the application.
            return new S42UpdatableForwardResultSet(
                parent,
                dsiResultSet,
                in_logger);
        }
        else
        {
            // Result sets produced here are forward-only; only conceptually updatable ones take
            // the updatable variant.
            return new S42ForwardResultSet(
                parent,
                dsiResultSet,
                in_logger);
        }
    }

    @Override
    public IJDBCArray newArray(
        IArray in_dsiArray,
        SConnection in_connection,
        IWarningListener in_warningListener,
        ILogger in_logger) throws SQLException
    {
        // The array keeps the DSI connection rather than the JDBC wrapper, so its result sets
        // resolve their parent through it.
        return new S42Array(in_dsiArray, in_connection.getDSIConnection(), in_logger, in_warningListener);
    }
}
