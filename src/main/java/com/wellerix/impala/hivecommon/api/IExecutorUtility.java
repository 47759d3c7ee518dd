package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.core.HiveJDBCStatement;

/**
 * What a client needs from the query executor that runs a statement through it.
 */
public interface IExecutorUtility
{
    /**
     * The context of the statement now running through the client; setExeContext replaces it.
     */
    HiveExecutionContext getExeContext();

    HiveJDBCStatement getStatement();

    void setExeContext(HiveExecutionContext context);

    /**
     * @return The query timeout in milliseconds, 0 for none.
     */
    int getQueryTimeout() throws Exception;
}
