/*
 * Reports a parameter without a value under SQL state 07002; ExceptionConverter matches no prefix
 * for it and gives a plain SQLException.
 */
package com.wellerix.impala.dsi.exceptions;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * A parameter has no value.
 */
public class BadDefaultParamException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public BadDefaultParamException(int componentId, String messageKey, String... params)
    {
        super("07002", componentId, messageKey, params);
    }
}
