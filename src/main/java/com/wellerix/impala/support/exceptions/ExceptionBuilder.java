package com.wellerix.impala.support.exceptions;

/**
 * Builds the ErrorExceptions of one message component.
 */
public class ExceptionBuilder
{
    private final int m_componentId;

    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    public ErrorException createGeneralException(String key, String... params)
    {
        // Uses the default SQL state HY000.
        return new ErrorException(m_componentId, key, params);
    }

    public ErrorException createGeneralException(String key, String param, Throwable cause)
    {
        // Only the one param is used. The cause is set once here, since the constructor sets none.
        ErrorException e = new ErrorException(m_componentId, key, param);
        e.initCause(cause);
        return e;
    }

    /**
     * Builds an error with the given SQL state (for example "08S01" for a lost connection,
     * "28000" for a failed sign-in, "HYT00" for a timeout, "0A000" for a missing feature).
     */
    public ErrorException createException(String sqlState, String key, String... params)
    {
        return new ErrorException(sqlState, m_componentId, key, params);
    }
}
