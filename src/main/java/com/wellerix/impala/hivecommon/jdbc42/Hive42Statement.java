/*
 * Gives a HiveServer2 DSI statement the JDBC 4.2 statement behaviour by passing the DSI statement,
 * connection and result set type unchanged to the base class.
 */
package com.wellerix.impala.hivecommon.jdbc42;

import com.wellerix.impala.hivecommon.core.HiveJDBCStatement;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.jdbc42.S42Statement;

import java.sql.SQLException;

/**
 * The JDBC 4.2 statement of a HiveServer2 DSI statement.
 */
public class Hive42Statement extends S42Statement
{
    public Hive42Statement(HiveJDBCStatement statement, SConnection connection, int resultSetType)
        throws SQLException
    {
        super(statement, connection, resultSetType);
    }
}
