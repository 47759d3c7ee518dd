/*
 * The single place where the JDBC 4.2 layer picks concrete classes for each object the driver
 * hands out: connections, statements, metadata, result sets, arrays and pooled-connection
 * wrappers. The shared driver and data-source code call these methods instead of constructing
 * classes themselves. Changing a return here changes the type every caller receives. The new
 * connection is given this factory, so objects it creates later also come through these methods.
 * Pooling and arrays use shared, version-neutral classes rather than 4.2-specific ones.
 */
package com.wellerix.impala.jdbc.jdbc42.future;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.IArray;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.jdbc.common.PooledConnObjectHandler;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SPooledConnection;
import com.wellerix.impala.jdbc.common.future.SArray;
import com.wellerix.impala.jdbc.interfaces.IConnectionHandle;
import com.wellerix.impala.jdbc.interfaces.IDatabaseMetaData;
import com.wellerix.impala.jdbc.interfaces.IJDBCCallableStatement;
import com.wellerix.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.wellerix.impala.jdbc.interfaces.IJDBCPreparedStatement;
import com.wellerix.impala.jdbc.interfaces.IJDBCStatement;
import com.wellerix.impala.jdbc.interfaces.IPooledConnection;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.jdbc.jdbc42.S42Connection;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBC42ObjectFactory implements IJDBCObjectFactory {

  @Override
  public IJDBCCallableStatement newCallableStatement(final String i_sql, final IStatement i_statement,
                                                     final SConnection i_connection,
                                                     final int i_resultSetType) throws SQLException {
    // Return our S42CallableStatement
    return new S42CallableStatement(i_sql, i_statement, i_connection, i_resultSetType);
  }

  @Override
  public SConnection newConnection(final IConnection i_connection, final String i_url) throws SQLException {
    // Return our S42Connection.
    return new S42Connection(i_connection, i_url, this);
  }

  @Override
  public IConnectionHandle newConnectionHandle(final SConnection i_connection,
                                               final IPooledConnection i_pooledConnection) throws SQLException {
    // Connection handles are wrapped by the shared pooled-connection handler, so they do not
    // depend on the JDBC version.
    return PooledConnObjectHandler.wrapConnection(i_connection, i_pooledConnection);
  }

  @Override
  public IDatabaseMetaData newDatabaseMetaData(
      final SConnection i_connection, final ILogger i_parentLogger) throws SQLException {
    // Return our S42DatabaseMetaData.
    return new S42DatabaseMetaData(i_connection, i_parentLogger);
  }

  @Override
  public IJDBCPreparedStatement newPreparedStatement(final String i_sql, final IStatement i_statement,
                                                     final SConnection i_connection,
                                                     final int i_resultSetType) throws SQLException {
    // Return our S42PreparedStatement.
    return new S42PreparedStatement(i_sql, i_statement, i_connection, i_resultSetType);
  }

  @Override
  public IPooledConnection newPooledConnection(final SConnection i_connection) throws SQLException {
    // The pooled connection is not version-specific; it only holds the given connection.
    return new SPooledConnection(i_connection);
  }

  @Override
  public IJDBCStatement newStatement(final IStatement i_statement, final SConnection i_connection,
                                     final int i_resultSetType) throws SQLException {
    // Return our S42Statement.
    return new S42Statement(i_statement, i_connection, i_resultSetType);
  }

  @Override
  public ResultSet newResultSet(
      final IResultSetParent i_resultSetParent,
      final IResultSet i_dataEngineResultSet,
      final boolean i_isUpdatable,
      final ILogger i_parentLogger)
      throws SQLException {
    // Return our S42UpdatableForwardResultSet.
    if (i_isUpdatable) {
      // The isUpdatable flag alone picks the class: true gives the updatable set, false gives the
      // read-only forward set.
      return new S42UpdatableForwardResultSet(i_resultSetParent, i_dataEngineResultSet, i_parentLogger);
    } else {
      // Non-updatable ResultSet.
      return new S42ForwardResultSet(i_resultSetParent, i_dataEngineResultSet, i_parentLogger);
    }
  }

  @Override
  public IJDBCArray newArray(final IArray i_dsiArray, final SConnection i_connection,
      final IWarningListener warningListener, final ILogger i_parentLogger) throws SQLException {
    // SArray takes the logger before the warning listener, which is the reverse of this method's
    // parameter order.
    return new SArray(i_dsiArray, i_connection, i_parentLogger, warningListener);
  }
}
