/*
 * JDBC 4.2 pooled connection with no logic of its own; the constructor passes the given
 * SConnection unchanged to SPooledConnection.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SPooledConnection;

/**
 * The JDBC 4.2 pooled connection.
 */
public class S42PooledConnection extends SPooledConnection
{
    public S42PooledConnection(SConnection connection)
    {
        super(connection);
    }
}
