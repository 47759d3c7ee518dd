/*
 * Adds the JDBC 4.2 methods to the shared callable statement. These are the SQLType overloads of
 * setObject and registerOutParameter, and the long-valued update-count, max-rows and batch
 * methods. Setters that take a parameter name first resolve it to an index and then reuse the
 * index overload, so each value goes through one path. Values are not bound at once: each one is
 * wrapped in a NonStreamSetter and given to setNonStream, which decides when set() runs. The
 * executeLargeUpdate overloads that take SQL text always fail, because the statement was prepared
 * with fixed SQL.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.wellerix.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.common.BaseStatement;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SCallableStatement;
import com.wellerix.impala.jdbc.common.SPreparedStatement;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.JDBCVersion;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLType;
import java.util.Collections;

/**
 * Its parameter binding, batch handling and output registration come from SCallableStatement. This
 * class mainly adapts JDBC 4.2 SQLType arguments into SqlTypeWrapper values that the lower layer
 * accepts.
 */
public class S42CallableStatement extends SCallableStatement {
  /**
   * Construct an S42CallableStatement for the application.
   *
   * @param i_sql
   *          The SQL query that will be used to create the prepared statement.
   * @param i_statement
   *          Provides access to the underlying statement handle in DSI.
   * @param i_connection
   *          The parent connection of this Statement.
   * @param i_resultSetType
   *          The ResultSet type (ResultSet.TYPE_*) of its results.
   * @throws SQLException
   *           Thrown if the statement cannot be created.
   */
  public S42CallableStatement(
      final String i_sql, final IStatement i_statement,
      final SConnection i_connection, final int i_resultSetType) throws SQLException {
    // Defaults the version to JDBC42, so a caller needs the second constructor only to build an
    // older-version statement.
    this(i_sql, i_statement, i_connection, i_resultSetType, JDBCVersion.JDBC42);
  }

  /**
   * Construct an S42CallableStatement for the application. This constructor allows us to set the
   * JDBC version.
   *
   * @param i_sql
   *          The SQL query that will be used to create the prepared statement.
   * @param i_statement
   *          Provides access to the underlying statement handle in DSI.
   * @param i_connection
   *          The parent connection of this Statement.
   * @param i_resultSetType
   *          The ResultSet type (ResultSet.TYPE_*) of its results.
   * @param i_jdbcVersion
   *          The Version of JDBC used for this statement.
   * @throws SQLException
   *           Thrown if the statement cannot be created.
   */
  public S42CallableStatement(
      final String i_sql, final IStatement i_statement,
      final SConnection i_connection, final int i_resultSetType, final JDBCVersion i_jdbcVersion)
          throws SQLException {
    super(i_sql, i_statement, i_connection, i_resultSetType, i_jdbcVersion);
  }

  @Override
  public synchronized void setObject(
      final int i_parameterIndex, final Object i_x, final SQLType i_targetSqlType) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, i_parameterIndex);
    // The anonymous setter captures the index, value and type, and only calls the static object
    // setter when setNonStream invokes set().
    final SPreparedStatement.NonStreamSetter setter = new SPreparedStatement.NonStreamSetter() {
      @Override
      public void set() throws SQLException {
        // Wraps the SQLType in SqlTypeWrapper so the setter receives the driver's own type holder,
        // not the java.sql interface.
        s_objectSetterWithSQLType.set(S42CallableStatement.this, i_parameterIndex, i_x,
          new SqlTypeWrapper(i_targetSqlType));
      }
    };

    this.setNonStream(i_parameterIndex, setter);
  }

  @Override
  public synchronized void setObject(
      final int i_parameterIndex, final Object i_x, final SQLType i_targetSqlType,
      final int i_scaleOrLength)
          throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, i_parameterIndex);
    final SPreparedStatement.NonStreamSetter setter = new SPreparedStatement.NonStreamSetter() {
      @Override
      public void set() throws SQLException {
        // The scale or length is written to the shared temporary field inside set(), immediately
        // before the scale-aware setter is called. It therefore reaches that setter through
        // instance state at the moment of binding, not when setObject is called.
        S42CallableStatement.this.m_tempPrimitiveStorage = i_scaleOrLength;
        s_objectSetterWithSQLTypeAndScale.set(S42CallableStatement.this, i_parameterIndex, i_x,
          new SqlTypeWrapper(i_targetSqlType));
      }
    };

    this.setNonStream(i_parameterIndex, setter);
  }

  @Override
  public synchronized void setObject(
      final String i_parameterName, final Object i_x, final SQLType i_targetSqlType) throws SQLException {
    LogUtilities.logFunctionEntranceOneObj(m_logger, i_parameterName);
    // Resolving the name first means a name with no matching parameter fails inside
    // getParameterIndex before any setter is built.
    this.setObject(this.getParameterIndex(i_parameterName), i_x, i_targetSqlType);
  }

  @Override
  public synchronized void setObject(
      final String i_parameterName, final Object i_x, final SQLType i_targetSqlType, final int i_scaleOrLength)
          throws SQLException {
    LogUtilities.logFunctionEntranceOneObj(m_logger, i_parameterName);
    this.setObject(this.getParameterIndex(i_parameterName), i_x, i_targetSqlType, i_scaleOrLength);
  }

  @Override
  public synchronized long[] executeLargeBatch() throws SQLException, BatchUpdateException {
    try {
      // Runs every queued parameter set. The switch below turns the outcome into per-set update
      // counts as longs.
      final SPreparedStatement.BatchExecResult result = this.executePreparedAnyBatch();
      long[] returnValue;

      switch (result) {
        case BATCH_EXEC_NO_BATCHES:
          // With nothing queued the result is an empty array, not null, so callers can iterate it
          // directly.
          returnValue = new long[] {};
          break;
        case BATCH_EXEC_SUCCEEDED:
          // Reads counts from the results iterator. It passes an empty list because every entry
          // came from a parameter set, and none from added SQL strings.
          returnValue = this.processLargeBatchResults(
            this.getResultsIterator(), Collections.emptyList(), BaseStatement.BaseBatchType.MULTI_PARAM_SET);
          break;
        default:
          // Reached only if the enum gains a value. The catch below turns this into a SQLException
          // like any other failure.
          throw new RuntimeException("Invalid enum value: " + result.name());
      }
      return returnValue;
    } catch (Exception e) {
      // Every failure, including a BatchUpdateException raised during processing, goes through the
      // converter so warnings and logging are handled the same way.
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized long executeLargeUpdate() throws SQLException {
    // Shares the update path used for int counts, so the value is not cut to an int range.
    return this.executeAnyUpdate();
  }

  @Override
  public synchronized long executeLargeUpdate(final String i_sql) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_sql);
      // The open check comes first, so a closed statement reports that it is closed rather than
      // the invalid-action error.
      checkIfOpen();
      // Always throws, because a prepared or callable statement cannot run other SQL text. The
      // catch then passes the SQLException through the converter again for logging.
      throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_STMT_ACTION,
        m_warningListener, ExceptionType.NON_TRANSIENT);
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized long executeLargeUpdate(final String i_sql, final int i_autoGeneratedKeys) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_sql, i_autoGeneratedKeys);
      checkIfOpen();
      throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_STMT_ACTION,
        m_warningListener, ExceptionType.NON_TRANSIENT);
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized long executeLargeUpdate(final String i_sql, final int[] i_columnIndexes) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_sql, i_columnIndexes);
      checkIfOpen();
      // Same rule; the column indexes are only logged.
      throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_STMT_ACTION,
        m_warningListener, ExceptionType.NON_TRANSIENT);
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized long executeLargeUpdate(final String i_sql, final String[] i_columnNames) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_sql, i_columnNames);
      checkIfOpen();
      // Same rule; the column names are only logged.
      throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_STMT_ACTION,
        m_warningListener, ExceptionType.NON_TRANSIENT);
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized long getLargeUpdateCount() throws SQLException {
    // Returns the count as a long, so values above Integer.MAX_VALUE are kept.
    return this.getAnyUpdateCount();
  }

  @Override
  public synchronized long getLargeMaxRows() throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger);
      checkIfOpen();
      // Reads the max-rows limit straight from the DSI statement property as a long, with no int
      // narrowing.
      return m_statement.getProperty(IStatement.PROP_MAX_ROWS).getLong();
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized void setLargeMaxRows(final long i_longMaxRows) throws SQLException {
    // Shares the setter with the int overload, so validation and storage of the limit are
    // identical.
    this.setAnyMaxRows(i_longMaxRows);
  }

  @Override
  public synchronized void registerOutParameter(
      final int i_parameterIndex, final SQLType i_sqlType) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_parameterIndex, i_sqlType);

    // Wraps the SQLType in SqlTypeWrapper, then in an OutputParameterRegistration that holds only
    // the type.
    this.registerOutputParameter(
      i_parameterIndex, new IJDBCExecution.OutputParameterRegistration(new SqlTypeWrapper(i_sqlType)));
  }

  @Override
  public synchronized void registerOutParameter(
      final int i_parameterIndex, final SQLType i_sqlType, final int i_scale) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_parameterIndex, i_sqlType, i_scale);

    // This registration also carries the scale, for numeric output values.
    this.registerOutputParameter(
      i_parameterIndex, new IJDBCExecution.OutputParameterRegistration(new SqlTypeWrapper(i_sqlType), i_scale));
  }

  @Override
  public synchronized void registerOutParameter(
      final int i_parameterIndex, final SQLType i_sqlType, final String i_typeName)
          throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_parameterIndex, i_sqlType, i_typeName);

    // This registration carries a type name, which is used for user-defined or named types.
    this.registerOutputParameter(
      i_parameterIndex, new IJDBCExecution.OutputParameterRegistration(new SqlTypeWrapper(i_sqlType), i_typeName));
  }

  @Override
  public synchronized void registerOutParameter(
      final String i_parameterName, final SQLType i_sqlType) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_parameterName, i_sqlType);

    // Resolves the name to its index and registers exactly as the index overload does.
    this.registerOutputParameter(this.getParameterIndex(i_parameterName),
      new IJDBCExecution.OutputParameterRegistration(new SqlTypeWrapper(i_sqlType)));
  }

  @Override
  public synchronized void registerOutParameter(
      final String i_parameterName, final SQLType i_sqlType, final int i_scale) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_parameterName, i_sqlType, i_scale);

    // Name-based form of the scale registration.
    this.registerOutputParameter(this.getParameterIndex(i_parameterName),
      new IJDBCExecution.OutputParameterRegistration(new SqlTypeWrapper(i_sqlType), i_scale));
  }

  @Override
  public synchronized void registerOutParameter(
      final String i_parameterName, final SQLType i_sqlType, final String i_typeName)
          throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_parameterName, i_sqlType, i_typeName);

    // Name-based form of the type-name registration.
    this.registerOutputParameter(this.getParameterIndex(i_parameterName),
      new IJDBCExecution.OutputParameterRegistration(new SqlTypeWrapper(i_sqlType), i_typeName));
  }

}
