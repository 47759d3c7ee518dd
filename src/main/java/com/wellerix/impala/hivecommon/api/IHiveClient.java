/*
 * Declares the calls a connection makes on one server session. They cover running a statement
 * through an executor, fetching rows into a RowsetBuffer of the client's buffer type T, closing
 * and describing operations, catalog queries that each return an execution context, server info
 * lookups, and disconnecting.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * A client of one server session.
 *
 * @param <T> The type of the row buffers the client fetches into.
 */
public interface IHiveClient<T>
{
    /**
     * The executor gives access to the statement, its execution context and the query timeout in
     * milliseconds, 0 for none.
     */
    HiveExecutionContext executeStatement(String query, IExecutorUtility executor)
        throws ErrorException;

    void closeOperation(HiveOperationContext context) throws ErrorException;

    void getResultSetMetadata(HiveOperationContext context) throws ErrorException;

    /**
     * The fetched buffer is delivered through rowset.m_buffer, typed by the client's T.
     */
    boolean fetchRows(RowsetBuffer<T> rowset, HiveOperationContext context) throws ErrorException;

    HiveExecutionContext getCatalogs() throws ErrorException;

    HiveExecutionContext getSchemas(String catalog, String schemaPattern) throws ErrorException;

    HiveExecutionContext getTables(
        String catalog,
        String schemaPattern,
        String tablePattern,
        List<String> tableTypes) throws ErrorException;

    HiveExecutionContext getTableTypes() throws ErrorException;

    HiveExecutionContext getColumns(
        String catalog,
        String schemaPattern,
        String tablePattern,
        String columnPattern) throws ErrorException;

    HiveExecutionContext getFunctions(
        String catalog,
        String schemaPattern,
        String functionPattern) throws ErrorException;

    HiveExecutionContext getTypeInfo() throws ErrorException;

    /**
     * Asks the server for one info value, selected by the Thrift info type.
     */
    String getInfo(TGetInfoType infoType) throws ErrorException;

    IWarningListener getWarningListener();

    /**
     * Ends the session this client holds.
     */
    void disconnect() throws ErrorException;
}
