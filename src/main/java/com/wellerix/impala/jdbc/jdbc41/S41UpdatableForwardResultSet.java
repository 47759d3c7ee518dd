package com.wellerix.impala.jdbc.jdbc41;

import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.jdbc.common.SForwardResultSet;
import com.wellerix.impala.jdbc.common.SStatement;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.utilities.JDBCVersion;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A forward-only result set whose DSI result set may be made updatable. Updated values are
 * staged per column in m_updateValues; the DSI result set has no row writes, so the row
 * operations stay unsupported.
 */
public class S41UpdatableForwardResultSet extends SForwardResultSet
{
    /**
     * The staged value of each column, null where none is staged.
     */
    protected List<DataWrapper> m_updateValues;

    protected boolean m_hasUpdateValues;

    public S41UpdatableForwardResultSet(SStatement in_statement, IResultSet in_resultSet, ILogger in_logger)
        throws SQLException
    {
        super(in_statement, in_resultSet, in_logger, JDBCVersion.JDBC41);
        // There is one null slot per column, so set(index, value) works without growing the list.
        // nCopies returns a fixed list, so it is copied into an ArrayList to allow set. The column
        // count is fixed once the object is made.
        m_updateValues = new ArrayList<DataWrapper>(Collections.nCopies(m_resultSetColumns.size(), (DataWrapper) null));
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkIfOpen();
        return CONCUR_UPDATABLE;
    }

    /**
     * Drops a pending stream update of the column; streams are never staged here.
     */
    protected void clearStream(int in_column)
    {
    }
}
