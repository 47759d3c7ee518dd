package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.common.SForwardResultSet;
import com.wellerix.impala.jdbc.common.SResultSetMetaData;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.JDBCVersion;

import java.sql.SQLException;
import java.sql.SQLType;

/**
 * Read-only forward result set for JDBC 4.2. Every SQLType updateObject overload fails after the
 * argument checks.
 */
public class S42ForwardResultSet extends SForwardResultSet {

  /**
   * Create a new S42ForwardResultSet.
   *
   * @param i_resultSetParent
   *          Parent that created this ResultSet.
   * @param i_dataEngineResultSet
   *          DSI result set that contains the Server Query Result.
   * @param i_parentLogger
   *          The logger of the parent of this ResultSet.
   * @throws SQLException
   *           Thrown if there is a problem in creating the ResultSet.
   */
  public S42ForwardResultSet(
      final IResultSetParent i_resultSetParent, final IResultSet i_dataEngineResultSet,
      final ILogger i_parentLogger)
          throws SQLException {
    this(i_resultSetParent, i_dataEngineResultSet, i_parentLogger, JDBCVersion.JDBC42);
  }

  /**
   * Create a new S42ForwardResultSet.
   *
   * @param i_resultSetParent
   *          Parent that created this ResultSet.
   * @param i_dataEngineResultSet
   *          DSI result set that contains the Server Query Result.
   * @param i_parentLogger
   *          The logger of the parent of this ResultSet.
   * @param i_jdbcVersion
   *          The Version of JDBC used for this ResultSet.
   * @throws SQLException
   *           Thrown if there is a problem in creating the ResultSet.
   */
  public S42ForwardResultSet(
      final IResultSetParent i_resultSetParent, final IResultSet i_dataEngineResultSet,
      final ILogger i_parentLogger, final JDBCVersion i_jdbcVersion)
          throws SQLException {
    super(i_resultSetParent, i_dataEngineResultSet, i_parentLogger, i_jdbcVersion);
  }

  @Override
  protected SResultSetMetaData createResultSetMetadata() {
    return new S42ResultSetMetaData(this.getResultSetColumns(), getLogger(), getWarningListener());
  }

  @Override
  public synchronized void updateObject(
      final int i_columnIndex, final Object i_x, final SQLType i_targetSqlType) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_columnIndex, i_x, i_targetSqlType);
      checkIfOpen();
      // Closed-set and column-range errors are reported before the read-only error.
      checkIfValidColumnNumber(i_columnIndex);

      // Forward Result Sets are read-only.
      throw ExceptionConverter.getInstance().toSQLException(
        JDBCMessageKey.INVALID_READONLY_ACTION, m_warningListener, ExceptionType.DEFAULT);
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized void updateObject(
      final int i_columnIndex, final Object i_x, final SQLType i_targetSqlType, final int i_intLength)
          throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_columnIndex, i_x, i_targetSqlType, i_intLength);
      checkIfOpen();
      checkIfValidColumnNumber(i_columnIndex);

      // Forward Result Sets are read-only.
      throw ExceptionConverter.getInstance().toSQLException(
        JDBCMessageKey.INVALID_READONLY_ACTION, m_warningListener, ExceptionType.DEFAULT);
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized void updateObject(
      final String i_columnLabel, final Object i_x, final SQLType i_targetSqlType) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_columnLabel, i_x, i_targetSqlType);
    // The label is resolved first, so an unknown label fails before the read-only error.
    this.updateObject(this.findColumn(i_columnLabel), i_x, i_targetSqlType);
  }

  @Override
  public synchronized void updateObject(
      final String i_columnLabel, final Object i_x, final SQLType i_targetSqlType, final int i_intLength)
          throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_columnLabel, i_x, i_targetSqlType, i_intLength);
    this.updateObject(this.findColumn(i_columnLabel), i_x, i_targetSqlType, i_intLength);
  }



}
