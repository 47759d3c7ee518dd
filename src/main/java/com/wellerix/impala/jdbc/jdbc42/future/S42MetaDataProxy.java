package com.wellerix.impala.jdbc.jdbc42.future;

import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.common.SResultSetMetaData;
import com.wellerix.impala.jdbc.common.future.SDatabaseMetaData;
import com.wellerix.impala.jdbc.jdbc41.future.S41MetaDataProxy;
import com.wellerix.impala.jdbc.jdbc42.S42ResultSetMetaData;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.JDBCVersion;

import java.sql.SQLException;
import java.sql.SQLType;

/**
 * Metadata result set proxy for JDBC 4.2. It adds the SQLType overloads of updateObject, and every
 * one of them rejects writes because metadata results are read-only.
 */
public class S42MetaDataProxy extends S41MetaDataProxy {
    // ======================================================================
    // Constructors:
    // ======================================================================

    /**
     * @param database    [IN] - the SDatabaseMetaData for the connection this
     *                           class retrieves metadata from
     * @param dataEngine  [IN] - the result set that metadata is retrieved
     *                           from
     * @param sourceID    [IN] - the ID of the metadata source
     * @param log         [IN] - the ILogger
     * @throws SQLException - if an error occurs
     */
    public S42MetaDataProxy(SDatabaseMetaData database, IResultSet dataEngine,
            MetadataSourceID sourceID, ILogger log) throws SQLException {
        // Defaults the version to JDBC42. The second constructor lets a subclass report a
        // different JDBCVersion.
        this(database, dataEngine, sourceID, log, JDBCVersion.JDBC42);
    }

    /**
     * @param database    [IN] - the SDatabaseMetaData for the connection this
     *                           class retrieves metadata from
     * @param dataEngine  [IN] - the result set that metadata is retrieved
     *                           from
     * @param sourceID    [IN] - the ID of the metadata source
     * @param log         [IN] - the ILogger
     * @param version     [IN] - the JDBCVersion in use by this metadata
     * @throws SQLException - if an error occurs
     */
    public S42MetaDataProxy(SDatabaseMetaData database, IResultSet dataEngine,
            MetadataSourceID sourceID, ILogger log, JDBCVersion version) throws SQLException {
        super(database, dataEngine, sourceID, log, version);
    }

    // ======================================================================
    // Proxy specific methods:
    // ======================================================================

    @Override
    protected SResultSetMetaData createResultSetMetadata() {
        // Builds S42ResultSetMetaData so that getMetaData returns the JDBC 4.2 metadata type.
        return new S42ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener());
    }

    // ======================================================================
    // Update utility methods:
    // ======================================================================

    @Override
    public synchronized void updateObject(
            int columnIndex,
            Object x,
            SQLType targetSqlType
    ) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, x, targetSqlType);

            // The open check runs before the column check. A closed result set is reported ahead
            // of a bad index, and both come ahead of the read-only error.
            checkIfOpen();
            checkIfValidColumnNumber(columnIndex);

            // update* methods are unsupported in metadata result sets
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener,
                    ExceptionType.DEFAULT); // We're not rejecting an incoming param here
        } catch (Exception e) {
            // This also catches the read-only exception thrown just above, so every failure leaves
            // the method as a SQLException built by ExceptionConverter.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized void updateObject(
            int columnIndex,
            Object x,
            SQLType targetSqlType,
            int scaleOrLength
    ) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, columnIndex, x, targetSqlType, scaleOrLength);

            checkIfOpen();
            // Same order as the three-argument overload: open, then column index, then the
            // read-only error. scaleOrLength is only logged.
            checkIfValidColumnNumber(columnIndex);

            // update* methods are unsupported in metadata result sets
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_READONLY_ACTION,
                    m_warningListener,
                    ExceptionType.DEFAULT); // We're not rejecting an incoming param here
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public synchronized void updateObject(
            String columnLabel,
            Object x,
            SQLType targetSqlType
    ) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, columnLabel, x, targetSqlType);

        // An unknown label fails in findColumn before the read-only error is reached. The int
        // overload logs its own entry too, so one call writes two log lines. Java monitors are
        // reentrant, so calling the synchronized overload here does not block.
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

        updateObject(findColumn(columnLabel), x, targetSqlType, scaleOrLength);
    }
}
