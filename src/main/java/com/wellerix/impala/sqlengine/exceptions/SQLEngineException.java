package com.wellerix.impala.sqlengine.exceptions;

import com.wellerix.impala.sqlengine.SQLEngineGenericContext;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * An error raised by the SQL engine, with a key of the engine's messages.
 */
public class SQLEngineException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public SQLEngineException(String messageKey, String... params)
    {
        // The SQL state is HY000, and the key is looked up under component 3 first.
        super(SQLEngineGenericContext.SQLENGINE_COMPONENT_ID, messageKey, params);
    }
}
