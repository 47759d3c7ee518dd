package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * One result of an execution: an IResultSet or a DSISimpleRowCountResult.
 */
public class ExecutionResult
{
    /**
     * The caller tells the two kinds apart with instanceof.
     */
    private final Object m_result;

    public ExecutionResult(Object result)
    {
        m_result = result;
    }

    public Object getResult()
    {
        return m_result;
    }
}
