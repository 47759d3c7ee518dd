/*
 * Gives a result set with columns but no rows, so callers can still read column metadata while
 * moveToNextRow always reports the end.
 */
package com.wellerix.impala.dsi.dataengine.impl;

import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A result set with the given columns and no rows.
 */
public class DSIEmptyResultSet implements IResultSet
{
    private final List<ColumnMetadata> m_columns;

    public DSIEmptyResultSet()
    {
        this(new ArrayList<ColumnMetadata>());
    }

    public DSIEmptyResultSet(List<ColumnMetadata> columns)
    {
        m_columns = columns;
    }

    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return m_columns;
    }

    @Override
    public boolean moveToNextRow()
    {
        return false;
    }

    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper out)
    {
        // Still fills out with a null of the column's type code; an index outside the column list
        // throws from List.get.
        out.setNull(m_columns.get(column).getTypeMetadata().getType());
        return false;
    }

    @Override
    public void close()
    {
    }
}
