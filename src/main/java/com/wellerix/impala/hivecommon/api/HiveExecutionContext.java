package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of one executed statement or metadata operation.
 */
public class HiveExecutionContext extends HiveOperationContext
{
    /**
     * The execute response; for a metadata call it carries that call's status and handle.
     */
    public TExecuteStatementResp m_executeResponse;

    public boolean m_isLimitZeroQueryParseFailed = false;

    public HiveExecutionContext(HiveJDBCSettings settings)
    {
        super(settings);
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Null until an execute response is stored, so callers must expect no handle before
        // execution.
        return (null == m_executeResponse) ? null : m_executeResponse.getOperationHandle();
    }
}
