/*
 * Collects an execution's outcomes in the order they are added, wrapping each result set or row
 * count in an ExecutionResult. getResults returns the live list, so a change to that list changes
 * this collection.
 */
package com.wellerix.impala.dsi.dataengine.utilities;

import com.wellerix.impala.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of an execution, in order.
 */
public class ExecutionResults
{
    private final List<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    public void addResultSet(IResultSet resultSet)
    {
        m_results.add(new ExecutionResult(resultSet));
    }

    public void addRowCountResult(DSISimpleRowCountResult rowCount)
    {
        m_results.add(new ExecutionResult(rowCount));
    }

    public List<ExecutionResult> getResults()
    {
        return m_results;
    }
}
