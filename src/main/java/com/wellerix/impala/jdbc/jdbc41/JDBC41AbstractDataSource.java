/*
 * Supplies the JDBC 4.1 getParentLogger of the data source, which always refuses by throwing
 * SQLFeatureNotSupportedException built from the driver-not-capable message.
 */
package com.wellerix.impala.jdbc.jdbc41;

import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.common.AbstractDataSource;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * The data source base with the JDBC 4.1 methods.
 */
public abstract class JDBC41AbstractDataSource extends AbstractDataSource
{
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // The cast relies on the converter returning that subtype for FEATURE_NOT_IMPLEMENTED; any
        // other type would end in a ClassCastException.
        throw (SQLFeatureNotSupportedException)ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.DRIVER_NOT_CAPABLE, null, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
}
