/*
 * Reports a parse failure under SQL state 42000, which ExceptionConverter turns into an
 * SQLSyntaxErrorException.
 */
package com.wellerix.impala.dsi.exceptions;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * A query could not be parsed.
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ParsingException(int componentId, String messageKey, String... params)
    {
        super("42000", componentId, messageKey, params);
    }
}
