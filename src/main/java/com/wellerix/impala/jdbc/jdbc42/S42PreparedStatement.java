/*
 * Adds the JDBC 4.2 parts of a prepared statement on top of SPreparedStatement: setObject
 * overloads that take a SQLType, and the long-valued batch, update, update-count and max-rows
 * methods. Parameter setters pass a deferred NonStreamSetter to setNonStream, and that setter
 * calls a shared static object setter with the SQLType wrapped in SqlTypeWrapper. Large-count
 * methods either delegate to the base class's width-neutral helpers or read the underlying
 * IStatement property. Methods with a try block turn every failure into a SQLException through
 * ExceptionConverter, using the warning listener and logger. Every public method is synchronized
 * on the instance.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.common.BaseStatement;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SPreparedStatement;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.JDBCVersion;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLType;
import java.util.Collections;

public class S42PreparedStatement extends SPreparedStatement {
    // ======================================================================
    // Constructors:
    // ======================================================================

    public S42PreparedStatement(
            String sql,
            IStatement statement,
            SConnection connection,
            int resultSetType
    ) throws SQLException {
        // Convenience form that fixes the reported JDBC version to JDBC42.
        this(sql, statement, connection, resultSetType, JDBCVersion.JDBC42);
    }

    public S42PreparedStatement(
            String sql,
            IStatement statement,
            SConnection connection,
            int resultSetType,
            JDBCVersion jdbcVersion
    ) throws SQLException {
        // All state setup happens in SPreparedStatement; this class adds no fields of its own.
        super(sql, statement, connection, resultSetType, jdbcVersion);
    }

    // ======================================================================
    // Setters:
    // ======================================================================

    @Override
    public synchronized void setObject(
            final int parameterIndex,
            final Object x,
            final SQLType targetSqlType
    ) throws SQLException {
        // Only the parameter index is logged, so parameter values do not reach the log.
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);

        // The anonymous setter captures the final parameters, so the work it does can run inside
        // setNonStream rather than here.
        setNonStream(parameterIndex, new SPreparedStatement.NonStreamSetter() {
            public void set() throws SQLException {
                // The JDBC 4.2 SQLType is wrapped in SqlTypeWrapper before it reaches the shared
                // setter, which receives no raw SQLType.
                s_objectSetterWithSQLType.set(S42PreparedStatement.this,
                                              parameterIndex,
                                              x,
                                              new SqlTypeWrapper(targetSqlType));
            }
        });
    }

    /**
     * Same path as the three-argument form, except that it also carries scaleOrLength.
     */
    @Override
    public synchronized void setObject(
            final int parameterIndex,
            final Object x,
            final SQLType targetSqlType,
            final int scaleOrLength
    ) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);

        setNonStream(parameterIndex, new SPreparedStatement.NonStreamSetter() {
            public void set() throws SQLException {
                // The scale or length is placed in the shared field m_tempPrimitiveStorage before
                // the setter is called. The call below passes no scale argument of its own, so
                // this assignment must come first.
                m_tempPrimitiveStorage = scaleOrLength;
                s_objectSetterWithSQLTypeAndScale.set(S42PreparedStatement.this,
                                                      parameterIndex,
                                                      x,
                                                      new SqlTypeWrapper(targetSqlType));
            }
        });
    }


    // ======================================================================
    // Batch information retrieval:
    // ======================================================================

    @Override
    public synchronized long[] executeLargeBatch() throws SQLException, BatchUpdateException {
        try {
            // The base class runs the accumulated parameter sets and reports only whether there
            // was anything to run.
            SPreparedStatement.BatchExecResult status = executePreparedAnyBatch();

            long[] updateCounts;
            switch (status) {
                case BATCH_EXEC_NO_BATCHES:
                    // An empty batch yields a zero-length array rather than an error.
                    updateCounts = new long[0];
                    break;
                case BATCH_EXEC_SUCCEEDED:
                    // Per-set counts are read from the statement's results iterator as
                    // MULTI_PARAM_SET results, with an empty list for the second argument, and
                    // returned as longs.
                    updateCounts = processLargeBatchResults(
                            getResultsIterator(),
                            Collections.emptyList(),
                            BaseStatement.BaseBatchType.MULTI_PARAM_SET);
                    break;
                default:
                    // Any status other than the two handled values ends here, and the catch below
                    // turns it into a SQLException.
                    throw new RuntimeException("Invalid enum value: " + status.name());
            }

            return updateCounts;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }


    // ======================================================================
    // Update query methods:
    // ======================================================================

    @Override
    public synchronized long executeLargeUpdate() throws SQLException {
        // Shares its implementation with the int-returning variant, and only the return width
        // differs.
        return executeAnyUpdate();
    }

    @Override
    public synchronized long executeLargeUpdate(String sql) throws SQLException {
        // A prepared statement rejects SQL text supplied at execution time. Once checkIfOpen
        // passes, this method always throws INVALID_STMT_ACTION as NON_TRANSIENT.
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql);

            // Runs before the rejection, so a closed statement reports its closed state first.
            checkIfOpen();

            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            // Every exception, including the one thrown just above, goes through the converter
            // together with the logger.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql, autoGeneratedKeys);

            checkIfOpen();

            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
        // Like the String-only overload, it always fails, and columnIndexes is only logged.
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql, columnIndexes);

            checkIfOpen();

            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
        // Like the String-only overload, it always fails, and columnNames is only logged.
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql, columnNames);

            checkIfOpen();

            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }


    // ======================================================================
    // Update count methods:
    // ======================================================================

    @Override
    public synchronized long getLargeUpdateCount() throws SQLException {
        // Delegates to the base helper shared with getUpdateCount, returned here without narrowing
        // to int.
        return getAnyUpdateCount();
    }

    // ======================================================================
    // Maximum result rows methods:
    // ======================================================================

    @Override
    public synchronized long getLargeMaxRows() throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger);

            checkIfOpen();

            // The limit is stored as a property of the underlying IStatement and read back as a
            // long.
            return m_statement.getProperty(IStatement.PROP_MAX_ROWS).getLong();
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized void setLargeMaxRows(long max) throws SQLException {
        // Range checks on max happen inside setAnyMaxRows, not in this method.
        setAnyMaxRows(max);
    }
}
