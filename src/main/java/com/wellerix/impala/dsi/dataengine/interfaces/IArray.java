package com.wellerix.impala.dsi.dataengine.interfaces;

import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;

/**
 * A DSI array value.
 */
public interface IArray
{
    /**
     * The type of the array's elements.
     */
    TypeMetadata getBaseTypeMetadata();

    /**
     * @return A result set of count elements from the 0-based offset (columns: index, value).
     */
    IResultSet createResultSet(long offset, int count);
}
