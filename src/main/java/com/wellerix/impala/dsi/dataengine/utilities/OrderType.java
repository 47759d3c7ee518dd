package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The column order of catalog metadata results.
 */
public enum OrderType
{
    /**
     * Catalog results put their columns in the order of that JDBC version.
     */
    JDBC_41, JDBC_42
}
