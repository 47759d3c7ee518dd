package com.wellerix.impala.hivecommon.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.jdbc.jdbc42.DSS42Connection;

import java.sql.SQLException;

/**
 * The JDBC 4.2 connection of a HiveServer2 DSI connection.
 */
public class Hive42Connection extends DSS42Connection
{
    public Hive42Connection(IConnection connection, String catalog) throws SQLException
    {
        super(connection, catalog);
    }
}
