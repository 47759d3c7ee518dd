package com.wellerix.impala.jdbc.core;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * A base for DSI connections that may take over auto-commit from the JDBC layer.
 */
public abstract class DSCommonConnection implements IConnection
{
    /**
     * Sets auto-commit in the DSI connection.
     *
     * @param autoCommit The new auto-commit mode.
     * @param supportsTransactions Whether the data source supports transactions.
     * @param warningListener Receives the warnings.
     * @return True if this connection handled auto-commit; false lets the JDBC layer handle it.
     * @throws ErrorException
     */
    public boolean setAutoCommit(
        boolean autoCommit,
        boolean supportsTransactions,
        IWarningListener warningListener) throws ErrorException
    {
        // The base never handles auto-commit. A subclass overrides this and returns true when it
        // has applied the mode itself.
        return false;
    }
}
