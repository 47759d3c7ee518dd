/*
 * Forward-only result set over an array's elements. Having no parent statement, it takes its
 * connection from the owning S42Array.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.support.ILogger;

import java.sql.SQLException;

public class S42ArrayResultSet extends S42ForwardResultSet
{
    public S42ArrayResultSet(
        S42Array in_parentArray,
        IResultSet in_dsiResultSet,
        ILogger in_logger
    ) throws SQLException
    {
        // No parent statement is passed. getParentConnection works only after m_parentArray is set
        // on the next line, so it returns nothing usable during the superclass constructor.
        super(null, in_dsiResultSet, in_logger);
        m_parentArray = in_parentArray;
        initializeColumnNameMap();
    }

    @Override
    protected IConnection getParentConnection() throws SQLException
    {
        return m_parentArray.getParentConnection();
    }

    private S42Array m_parentArray;
}
