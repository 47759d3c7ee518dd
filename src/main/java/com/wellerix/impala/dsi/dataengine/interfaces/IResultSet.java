package com.wellerix.impala.dsi.dataengine.interfaces;

import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * A forward-only DSI result set. Columns are 0-based.
 */
public interface IResultSet extends com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet
{
    List<ColumnMetadata> getSelectColumns();

    /**
     * Moves to the next row; the first call moves to the first row.
     *
     * @return False when there are no more rows.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Puts the value of a column of the current row into out. For character and binary values,
     * offset and maxSize (-1 = all) select a part.
     *
     * @return True if the value goes on after the part returned.
     */
    boolean getData(int column, long offset, long maxSize, DataWrapper out) throws ErrorException;

    /**
     * Frees the result set and its server-side resources.
     */
    void close();
}
