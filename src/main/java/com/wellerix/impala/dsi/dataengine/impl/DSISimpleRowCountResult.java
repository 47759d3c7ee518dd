package com.wellerix.impala.dsi.dataengine.impl;

/**
 * A row count result; -1 means the count is unknown.
 */
public class DSISimpleRowCountResult
{
    /**
     * Any negative value other than -1 is stored as given.
     */
    private final long m_rowCount;

    public DSISimpleRowCountResult(long rowCount)
    {
        m_rowCount = rowCount;
    }

    public long getRowCount()
    {
        return m_rowCount;
    }
}
