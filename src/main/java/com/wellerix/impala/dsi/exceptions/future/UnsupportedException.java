package com.wellerix.impala.dsi.exceptions.future;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * An operation the driver does not support.
 */
public class UnsupportedException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public UnsupportedException(int componentId, String messageKey, String... params)
    {
        super("0A000", componentId, messageKey, params);
    }
}
