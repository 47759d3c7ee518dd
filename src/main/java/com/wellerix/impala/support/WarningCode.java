package com.wellerix.impala.support;

/**
 * Warning codes with their SQL states.
 */
public enum WarningCode
{
    /**
     * 01000 is the SQL state of a general warning.
     */
    GENERAL_WARNING("01000");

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
