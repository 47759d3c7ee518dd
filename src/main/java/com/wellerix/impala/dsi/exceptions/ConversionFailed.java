package com.wellerix.impala.dsi.exceptions;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * A value could not be converted.
 */
public class ConversionFailed extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ConversionFailed(int componentId, String messageKey, String... params)
    {
        super("22018", componentId, messageKey, params);
    }
}
