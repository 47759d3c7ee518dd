/*
 * JDBC 4.2 result set metadata that adds nothing to SResultSetMetaData; the column list, logger
 * and warning listener go unchanged to the superclass constructor.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.jdbc.common.SResultSetMetaData;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;

import java.util.List;

/**
 * Result set metadata for JDBC 4.2.
 */
public class S42ResultSetMetaData extends SResultSetMetaData
{
    public S42ResultSetMetaData(List<ColumnMetadata> in_columns, ILogger in_logger, IWarningListener in_warningListener)
    {
        super(in_columns, in_logger, in_warningListener);
    }
}
