/*
 * Reports the JDBC 4.2 metadata version and ordering and answers two 4.2 capability questions. It
 * also controls how DSI result sets from catalog queries reach the application: every one is
 * wrapped as a forward-only S42 result set whose columns are set up before it is returned. The
 * capability answers first check that the parent connection is usable, so a closed connection
 * raises an error instead of returning a value.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.impala.dsi.dataengine.utilities.OrderType;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SDatabaseMetaData;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;

public class S42DatabaseMetaData extends SDatabaseMetaData {

  /**
   * Create a new S42DatabaseMetaData.
   */
  public S42DatabaseMetaData(
      final SConnection i_connection,
      final ILogger i_parentLogger) throws SQLException {
    super(i_connection, i_parentLogger);
  }

  @Override
  public int getJDBCMinorVersion() throws SQLException {
    // Paired with a major version of 4, this reports JDBC 4.2.
    return 2;
  }

  @Override
  protected OrderType getJDBCOrderType() {
    // Tells the shared metadata code to sort catalog results using the JDBC 4.2 rules.
    return OrderType.JDBC_42;
  }

  @Override
  protected ResultSet wrapDSIMetadataResultSet(final IResultSet i_dataEngineMetadata,
                                               final MetadataSourceID i_sourceID) throws SQLException {
    // Catalog results come in the JDBC column layout, so they are wrapped like any other result.
    return wrapDSIResultSet(i_dataEngineMetadata);
  }

  @Override
  protected ResultSet wrapDSIResultSet(final IResultSet i_dataEngineResultSet) throws SQLException {
    // The wrapper's parent is this metadata object, not a statement.
    S42ForwardResultSet resultSet = new S42ForwardResultSet(this, i_dataEngineResultSet, m_logger);
    // Columns are set up immediately, so callers can read metadata from the set before the first
    // row is fetched.
    resultSet.initializeColumnsIfNeeded();
    return resultSet;
  }

  @Override
  public long getMaxLogicalLobSize() throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger);
      checkParentConnection();
      // Zero is returned after the connection check, so the driver reports no logical LOB size
      // limit.
      return 0;
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public boolean supportsRefCursors() throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger);
      checkParentConnection();
      // Ref cursors are reported as unsupported whenever the connection is usable.
      return false;
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }
}
