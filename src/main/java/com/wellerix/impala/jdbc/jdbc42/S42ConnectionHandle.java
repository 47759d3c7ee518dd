/*
 * JDBC 4.2 pooled-connection handle with no logic of its own; the constructor passes the native
 * connection and the pooled connection unchanged to SConnectionHandle.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SConnectionHandle;
import com.wellerix.impala.jdbc.common.SPooledConnection;

/**
 * The JDBC 4.2 connection handle of a pooled connection.
 */
public class S42ConnectionHandle extends SConnectionHandle
{
    public S42ConnectionHandle(SConnection nativeConn, SPooledConnection pooledConn)
    {
        super(nativeConn, pooledConn);
    }
}
