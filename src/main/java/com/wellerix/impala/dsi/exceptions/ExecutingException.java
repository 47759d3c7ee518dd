/*
 * Reports a failed execution under ErrorException.DEFAULT_SQL_STATE, the same state
 * ExceptionConverter uses when a state is null.
 */
package com.wellerix.impala.dsi.exceptions;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * Executing a query failed.
 */
public class ExecutingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ExecutingException(int componentId, String messageKey, String... params)
    {
        super(DEFAULT_SQL_STATE, componentId, messageKey, params);
    }
}
