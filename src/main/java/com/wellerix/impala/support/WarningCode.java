package com.wellerix.impala.support;

/**
 * Warning codes with their SQL states.
 */
public enum WarningCode
{
    GENERAL_WARNING("01000"),
    OPTION_VALUE_CHANGED("01S02"),
    STRING_RIGHT_TRUNCATION("01004");

    private final String m_sqlState;

    WarningCode(String sqlState)
    {
        m_sqlState = sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
