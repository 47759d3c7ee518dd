package com.wellerix.impala.sqlengine.exceptions;

/**
 * Makes the SQL engine's errors.
 */
public class SQLEngineExceptionFactory
{
    public static SQLEngineException invalidParseTreeException()
    {
        // If no registered bundle has this key, the message text is the key itself.
        return new SQLEngineException("INVALID_PARSE_TREE");
    }
}
