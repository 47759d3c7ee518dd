/*
 * Adds JDBC 4.2 SQLType-based updateObject overloads to a forward-only updatable result set, on
 * top of S41UpdatableForwardResultSet, and builds its metadata as S42ResultSetMetaData.
 * Index-based updates pass an anonymous Updater to update(this, columnIndex, x). Its doUpdate
 * writes the value into the IJDBCDataSink it is given, with the SQLType wrapped in SqlTypeWrapper.
 * Label-based overloads resolve the label with findColumn and forward to the index-based ones, so
 * both routes share one write path. Every public method is synchronized on the instance, and
 * because Java monitors are reentrant the nested calls do not block.
 */
package com.wellerix.impala.jdbc.jdbc42.future;

import com.wellerix.impala.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.impala.dsi.exceptions.ConversionFailed;
import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.dsi.exceptions.future.UnsupportedException;
import com.wellerix.impala.jdbc.common.SResultSetMetaData;
import com.wellerix.impala.jdbc.common.future.SUpdatableForwardResultSet;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.jdbc.jdbc41.future.S41UpdatableForwardResultSet;
import com.wellerix.impala.jdbc.jdbc42.S42ResultSetMetaData;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;
import com.wellerix.impala.utilities.JDBCVersion;

import java.sql.SQLException;
import java.sql.SQLType;

public class S42UpdatableForwardResultSet extends S41UpdatableForwardResultSet {
    // ======================================================================
    // Constructors:
    // ======================================================================

    /**
     * @param parent         [IN] - access point for parent SStatement
     * @param resultSet         [IN] - the dataEngineResultSet of the result set and the log
     * @param log            [IN] - Logger/IWarningListener object
     * @throws SQLException  - if an error occurs
     */
    public S42UpdatableForwardResultSet(IResultSetParent parent,
                                        IResultSet resultSet,
                                        ILogger log) throws SQLException {
        // Convenience form that fixes the reported JDBC version to JDBC42.
        this(parent, resultSet, log, JDBCVersion.JDBC42);
    }

    /**
     * @param parent         [IN] - access point for parent SStatement
     * @param resultSet         [IN] - the dataEngineResultSet of the result set and the log
     * @param logger         [IN] - IWarningListener/Logger object
     * @param jdbcVersion [IN] - the JDBCVersion in use by this result set
     * @throws SQLException  - if an error occurs
     */
    public S42UpdatableForwardResultSet(IResultSetParent parent,
                                        IResultSet resultSet,
                                        ILogger logger,
                                        JDBCVersion jdbcVersion) throws SQLException {
        // All result set state is set up by the superclass chain.
        super(parent, resultSet, logger, jdbcVersion);
    }

    // ======================================================================
    // ResultSet specific methods:
    // ======================================================================

    @Override
    protected SResultSetMetaData createResultSetMetadata() {
        // Metadata is built from this result set's own columns, logger and warning listener, so it
        // uses the JDBC 4.2 metadata type.
        return new S42ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    // ======================================================================
    // Update utility methods:
    // ======================================================================

    @Override
    public synchronized void updateObject(
            final int columnIndex,
            final Object x,
            final SQLType targetSqlType
    ) throws SQLException {
        // Only the column index is logged, so the value being written stays out of the log.
        LogUtilities.logFunctionEntranceOneLong(m_logger, columnIndex);

        // Updater.update drives the write for the given column, and this anonymous subclass only
        // decides which sink call stores the value.
        new SUpdatableForwardResultSet.Updater<Object>() {
            @Override
            protected void doUpdate(IJDBCDataSink sink,
                                    SUpdatableForwardResultSet rs,
                                    Object value) throws ErrorException,
                    IncorrectTypeException,
                    SQLException,
                    UnsupportedException,ConversionFailed {
                // The value arrives through the Updater as a plain Object and is stored with the
                // caller's SQLType, wrapped for the sink.
                sink.setObject(value, new SqlTypeWrapper(targetSqlType));
            }
        }.update(this, columnIndex, x);
    }

    /**
     * Same path as the three-argument form, but the scale or length goes along to the sink.
     */
    @Override
    public synchronized void updateObject(
            final int columnIndex,
            final Object x,
            final SQLType targetSqlType,
            final int scaleOrLength
    ) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, columnIndex);

        new SUpdatableForwardResultSet.Updater<Object>() {
            @Override
            protected void doUpdate(IJDBCDataSink sink,
                                    SUpdatableForwardResultSet rs,
                                    Object value) throws ErrorException,
                    IncorrectTypeException,
                    SQLException,
                    UnsupportedException, ConversionFailed {
                // Here scaleOrLength is passed straight to the sink call instead of being kept in
                // a field.
                sink.setObject(value, new SqlTypeWrapper(targetSqlType), scaleOrLength);
            }
        }.update(this, columnIndex, x);
    }

    @Override
    public synchronized void updateObject(
            String columnLabel,
            Object x,
            SQLType targetSqlType
    ) throws SQLException {
        // The label is logged here, and the index-based overload then logs the resolved index
        // again.
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType);

        // Any error from findColumn propagates before an update is attempted.
        updateObject(findColumn(columnLabel), x, targetSqlType);
    }


    @Override
    public synchronized void updateObject(
            String columnLabel,
            Object x,
            SQLType targetSqlType,
            int scaleOrLength
    ) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType, scaleOrLength);

        // Resolves the label first, then takes the same scale-aware path as the index-based
        // overload.
        updateObject(findColumn(columnLabel), x, targetSqlType, scaleOrLength);
    }
}
