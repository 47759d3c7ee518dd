/*
 * JDBC 4.2 connection with no behaviour of its own; each constructor hands its arguments unchanged
 * to the matching SConnection constructor.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.jdbc.common.JDBCObjectFactory;
import com.wellerix.impala.jdbc.common.SConnection;

import java.sql.SQLException;

/**
 * The JDBC 4.2 connection.
 */
public class S42Connection extends SConnection
{
    public S42Connection(IConnection connection, String url) throws SQLException
    {
        super(connection, url);
    }

    /**
     * Variant that also passes an object factory on to the superclass.
     */
    public S42Connection(IConnection connection, String url, JDBCObjectFactory factory)
        throws SQLException
    {
        super(connection, url, factory);
    }
}
