/*
 * Adapts a HiveServer2 result to the JDBC 4.2 forward-only result set, passing the owning
 * statement, the DSI result and the logger unchanged to the base class.
 */
package com.wellerix.impala.hivecommon.jdbc42;

import com.wellerix.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.wellerix.impala.jdbc.common.SStatement;
import com.wellerix.impala.jdbc.jdbc42.S42ForwardResultSet;
import com.wellerix.impala.support.ILogger;

import java.sql.SQLException;

/**
 * The JDBC 4.2 forward-only result set of a HiveServer2 result.
 */
public class Hive42ForwardResultSet extends S42ForwardResultSet
{
    public Hive42ForwardResultSet(SStatement statement, HiveJDBCResultSet resultSet, ILogger logger)
        throws SQLException
    {
        super(statement, resultSet, logger);
    }
}
