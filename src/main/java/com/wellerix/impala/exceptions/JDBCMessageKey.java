package com.wellerix.impala.exceptions;

/**
 * Message keys of the JDBC layer (bundle com/wellerix/impala/exceptions/messages.properties),
 * each with the SQL state of the SQLException built from it.
 */
public enum JDBCMessageKey
{
    /**
     * name() is the bundle key, so renaming a constant breaks its message lookup.
     */
    GENERAL_ERROR("HY000"),
    DRIVER_NOT_CAPABLE("0A000"),
    CONN_CLOSED("08003"),
    /**
     * Several keys share a state. HY010 and 07009 have no subclass in ExceptionConverter.
     */
    STATEMENT_CLOSED("HY010"),
    RESULTSET_CLOSED("HY010"),
    INVALID_COLUMN_INDEX("07009"),
    INVALID_COLUMN_NAME("42S22"),
    INVALID_COLUMN_TYPE("22018"),
    INVALID_PARAMETER_INDEX("07009"),
    PARAMETER_NOT_SET("07002"),
    PARAM_OBJECT_MISMATCH("22018"),
    INVALID_ROW("24000"),
    INVALID_READONLY_ACTION("HY000"),
    INVALID_STMT_ACTION("HY000"),
    INVALID_ARGUMENT("HY024"),
    CONVERSION_FAILED("22018"),
    INVALID_URL("08001"),
    NO_RESULT_SET("HY000"),
    RESULT_SET_RETURNED("HY000");

    private final String m_sqlState;

    JDBCMessageKey(String sqlState)
    {
        m_sqlState = sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
