package com.wellerix.impala.sqlengine.parser;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * Checks the parser's limits (identifier lengths and the like); the default has none.
 */
public class DefaultLimitChecker
{
    /**
     * Reads the limits of the connection; the default has none to read.
     */
    public void initLimitCheckValues(IConnection connection) throws ErrorException
    {
    }
}
