package com.wellerix.impala.utilities;

/**
 * The JDBC version an object implements.
 */
public enum JDBCVersion
{
    /**
     * Declared in version order, so compareTo puts JDBC41 before JDBC42.
     */
    JDBC41, JDBC42
}
