/*
 * Reports a cancel under SQL state HY008; it does not start with HYT, so ExceptionConverter gives
 * a plain SQLException.
 */
package com.wellerix.impala.dsi.exceptions;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * The operation was canceled.
 */
public class OperationCanceledException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public OperationCanceledException(int componentId, String messageKey, String... params)
    {
        super("HY008", componentId, messageKey, params);
    }
}
