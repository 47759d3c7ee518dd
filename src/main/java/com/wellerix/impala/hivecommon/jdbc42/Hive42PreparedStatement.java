/*
 * Gives a HiveServer2 DSI statement the JDBC 4.2 prepared statement behaviour; the SQL text, DSI
 * statement, connection and result set type all go unchanged to the base class.
 */
package com.wellerix.impala.hivecommon.jdbc42;

import com.wellerix.impala.hivecommon.core.HiveJDBCStatement;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.jdbc42.S42PreparedStatement;

import java.sql.SQLException;

/**
 * The JDBC 4.2 prepared statement of a HiveServer2 DSI statement.
 */
public class Hive42PreparedStatement extends S42PreparedStatement
{
    public Hive42PreparedStatement(String sql, HiveJDBCStatement statement, SConnection connection, int resultSetType)
        throws SQLException
    {
        super(sql, statement, connection, resultSetType);
    }
}
