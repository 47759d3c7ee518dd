/*
 * Drives one prepared query: callers can read parameter metadata and count, push parameter types
 * and values, then execute with one or more parameter sets and read what getResults holds.
 * cancelExecute is meant for an execution in progress, and clearCancel resets that request. Pushed
 * parameter data is finalized or cleared through its own calls, and close releases the executor.
 */
package com.wellerix.impala.dsi.dataengine.interfaces;

import com.wellerix.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * Executes one prepared query.
 */
public interface IQueryExecutor
{
    void cancelExecute();

    void clearCancel();

    void clearPushedParamData() throws ErrorException;

    void close();

    /**
     * Runs the query once per parameter set of the contexts; the results are then in getResults.
     */
    void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException;

    void finalizePushedParamData() throws ErrorException;

    List<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    int getNumParams() throws ErrorException;

    ExecutionResults getResults() throws ErrorException;

    void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypes) throws ErrorException;

    void pushParamData(int paramIndex, ParameterInputValue value) throws ErrorException;
}
