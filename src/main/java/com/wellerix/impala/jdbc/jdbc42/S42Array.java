/*
 * JDBC 4.2 array that exposes ranges of its elements as S42ArrayResultSet objects and makes its
 * parent connection reachable to that class.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.dataengine.interfaces.IArray;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.jdbc.common.SArray;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

public class S42Array extends SArray
{

    public S42Array(IArray in_array, IConnection in_conn, ILogger in_logger, IWarningListener warningListener)
    {
        super(in_array, in_conn, in_logger, warningListener);
    }

    @Override
    protected ResultSet createResultSet(long in_index, int in_count) throws SQLException
    {
        // JDBC array indexes are 1-based.
        if(0 >= in_index)
        {
            // This is an unchecked exception, not SQLException. Index 0 and every negative index
            // land here.
            throw new IndexOutOfBoundsException(String.valueOf(in_index));
        }
        // Converts the JDBC index to the 0-based DSI index: JDBC index 1 becomes 0, and index 5
        // becomes start 4, with the count passed through unchanged.
        IResultSet rs = getDSIArray().createResultSet(in_index-1, in_count);
        // This check runs only when assertions are enabled.
        assert(null != rs);
        return new S42ArrayResultSet(this, rs, getLogger());
    }

    /**
     * Overridden only to redeclare the method in this package. That lets S42ArrayResultSet, which
     * is not a subclass of SArray, call it.
     */
    @Override
    protected IConnection getParentConnection() 
    {
        return super.getParentConnection();
    }


}
