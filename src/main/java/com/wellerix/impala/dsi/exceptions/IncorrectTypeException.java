package com.wellerix.impala.dsi.exceptions;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * A value is not of the type asked for.
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public IncorrectTypeException(int componentId, String messageKey, String... params)
    {
        // State 22018 maps to SQLDataException in ExceptionConverter.
        super("22018", componentId, messageKey, params);
    }
}
