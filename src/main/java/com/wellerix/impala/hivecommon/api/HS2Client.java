/*
 * Runs one HiveServer2 session over a Thrift protocol. The constructor opens the session; each
 * statement or metadata request then creates an operation whose handle travels in a
 * HiveExecutionContext through waiting, metadata, fetching and closing. Statements are sent with
 * runAsync set, and waitForCompletion polls GetOperationStatus until the operation finishes,
 * fails, times out or is canceled. getResultSetMetadata and fetchRows both wait first, so
 * asynchronous statements are waited for on first use. Every server call goes through m_client; a
 * status other than SUCCESS or SUCCESS_WITH_INFO becomes an ErrorException, and Thrift failures
 * use SQL state 08S01.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.AuthMech;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.utils.HeartBeatThread;
import com.wellerix.impala.hivecommon.utils.HiveHS2ClientUtils;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchOrientation;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationState;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSessionHandle;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TException;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * The HiveServer2 client of one session: statements run asynchronously on the server and are
 * polled to their end, results are fetched block by block into HS2Buffers.
 */
public class HS2Client implements IHiveClient<HiveServer2BaseBuffer>, IHiveHS2BufferFactory
{
    /**
     * The longest wait between two status polls, in milliseconds.
     */
    private static final long MAX_POLL_INTERVAL = 500;

    protected HiveJDBCSettings m_settings;

    protected ILogger m_logger;

    protected IWarningListener m_warningListener;

    /**
     * The wrapper of the main connection; every call on it is serialized by its monitor.
     */
    protected HS2ClientWrapper m_client;

    /**
     * Null before the session opens and after disconnect, which clears it before CloseSession is
     * sent.
     */
    protected TSessionHandle m_sessionHandle;

    /**
     * Keeps the open operations alive on the server; null when the settings give no interval.
     */
    private HeartBeatThread m_heartBeatThread;

    /**
     * Opens the session (with the current schema), then reads the server version.
     *
     * @param settings The connection settings.
     * @param protocol The protocol on the open transport.
     * @param logger The connection logger.
     * @param warningListener The connection warning listener.
     * @throws ErrorException If the session cannot be opened; the transport is closed then.
     */
    public HS2Client(
        HiveJDBCSettings settings,
        TProtocol protocol,
        ILogger logger,
        IWarningListener warningListener) throws ErrorException
    {
        m_settings = settings;
        m_logger = logger;
        m_warningListener = warningListener;
        LogUtilities.logFunctionEntrance(m_logger, settings, protocol, warningListener);
        // SAML connections use the SSO wrapper; every other mechanism uses the plain one.
        m_client = (AuthMech.SAML_2_0 == m_settings.m_authMech)
            ? new HS2SSOSAMLClientWrapper(protocol, m_logger, m_settings)
            : new HS2ClientWrapper(protocol, m_logger, m_settings);
        try
        {
            TOpenSessionReq req = new TOpenSessionReq();
            req.setUsername(m_settings.m_username);
            // The schema is sent as the use:database session option only when it is non-empty.
            if (null != m_settings.m_Schema && !m_settings.m_Schema.isEmpty())
            {
                req.putToConfiguration("use:database", m_settings.m_Schema);
            }
            TOpenSessionResp resp = m_client.OpenSession(req);
            // The status is checked before the handle is taken, and getInfo needs m_sessionHandle
            // to be set, so these steps must stay in this order.
            checkStatus(resp.getStatus(), "OpenSession", null);
            m_sessionHandle = resp.getSessionHandle();
            // The server version is read once, at open, and stored on the shared settings.
            m_settings.m_serverVersion = getInfo(TGetInfoType.CLI_DBMS_VER);
            // The heartbeat thread is created only after the session is usable; if getInfo fails,
            // none is created.
            if (0 < m_settings.m_heartBeatInterval)
            {
                m_heartBeatThread = new HeartBeatThread(this, m_settings.m_heartBeatInterval, m_logger);
            }
        }
        catch (TException e)
        {
            // On either failure path the transport is closed before the error leaves, so the
            // caller is not left holding an open transport.
            protocol.getTransport().close();
            // Thrift errors become CONN_OPEN_SESSION_ERR with state 08S01; ErrorExceptions from
            // the status checks pass through unchanged.
            throw createError("08S01", HiveJDBCMessageKey.CONN_OPEN_SESSION_ERR, e, e.getMessage());
        }
        catch (ErrorException e)
        {
            protocol.getTransport().close();
            throw e;
        }
    }

    @Override
    public HiveExecutionContext executeStatement(String query, IExecutorUtility executor)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, query);
        HiveExecutionContext context = new HiveExecutionContext(m_settings);
        context.m_statement = executor.getStatement();
        context.m_operation = query;
        // Marked as a row-count result so that closeOperation uses CloseImpalaOperation and reads
        // the rows modified.
        context.m_hasRowcountResult = true;
        try
        {
            // getQueryTimeout may throw any Exception; it is reported as HIVE_QUERY_EXE_ERR before
            // anything is sent.
            context.m_timeoutVal = executor.getQueryTimeout();
        }
        catch (Exception e)
        {
            throw createError(ErrorException.DEFAULT_SQL_STATE, HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR, e,
                e.getMessage(), ErrorException.DEFAULT_SQL_STATE, query);
        }
        m_settings.m_thriftHTTPSettings.m_currentQuery = query;
        TExecuteStatementReq req = new TExecuteStatementReq(m_sessionHandle, query);
        // The server answers as soon as the operation exists; completion is polled separately.
        req.setRunAsync(true);
        try
        {
            // The start time is taken before the request, so the query timeout counts the send as
            // well.
            context.m_startTime = System.currentTimeMillis();
            TExecuteStatementResp resp = m_client.ExecuteStatement(req);
            // A failed status throws HIVE_QUERY_EXE_ERR quoting the query, before the context is
            // marked open.
            checkStatus(resp.getStatus(), "ExecuteStatement", query);
            context.m_executeResponse = resp;
        }
        catch (TException e)
        {
            throw createError("08S01", HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR, e, e.getMessage(), "08S01", query);
        }
        // Only after a successful execute does the context own an open operation that
        // closeOperation must close and the heartbeat must track.
        context.m_hasOpenOperation = true;
        if (null != m_heartBeatThread)
        {
            m_heartBeatThread.addOperationHandle(context.getOperationHandle());
            context.m_heartbeatRegistered = true;
        }
        // The executor receives the context before the wait, so it holds the context even when the
        // wait throws on a timeout or a failed state.
        executor.setExeContext(context);
        // Statements without a statement object, or not set for asynchronous execution, are waited
        // for here; asynchronous ones return at once.
        if (null == context.m_statement || !context.m_statement.isAsyncExecution())
        {
            waitForCompletion(context);
        }
        return context;
    }

    @Override
    public void closeOperation(HiveOperationContext context) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, context);
        // A null context, or one already closed, returns without a server call, so a second close
        // does nothing.
        if (null == context || !context.m_hasOpenOperation)
        {
            return;
        }
        // The flag is cleared before the server call, so a close that fails is not attempted again
        // by a later call.
        context.m_hasOpenOperation = false;
        if (context.m_heartbeatRegistered)
        {
            context.m_heartbeatRegistered = false;
            // The handle is removed from the heartbeat before the close request is sent.
            m_heartBeatThread.removeOperationHandle(context.getOperationHandle());
        }
        try
        {
            if (context.m_hasRowcountResult)
            {
                TCloseImpalaOperationResp resp =
                    m_client.CloseImpalaOperation(new TCloseImpalaOperationReq(context.getOperationHandle()));
                checkStatus(resp.getStatus(), "CloseImpalaOperation", null);
                // The row count is the sum of every value in the rows-modified map: values 3 and 4
                // give 7. Without a DML result, m_rowCount keeps its earlier value.
                if (resp.isSetDml_result() && resp.getDml_result().isSetRows_modified())
                {
                    long rowCount = 0;
                    for (Long rows : resp.getDml_result().getRows_modified().values())
                    {
                        rowCount += rows;
                    }
                    context.m_rowCount = rowCount;
                }
            }
            else
            {
                // Operations without the row-count flag use the standard CloseOperation and yield
                // no row count.
                checkStatus(
                    m_client.CloseOperation(new TCloseOperationReq(context.getOperationHandle())).getStatus(),
                    "CloseOperation",
                    null);
            }
        }
        catch (TException e)
        {
            throw thriftError("CloseOperation", e);
        }
    }

    private void cancelOperation(HiveOperationContext context) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, context);
        // Skips the call when the operation is already closed or was never opened.
        if (!context.m_hasOpenOperation)
        {
            return;
        }
        try
        {
            // The public CancelOperation of the wrapper is not serialized by itself.
            synchronized (m_client)
            {
                m_client.CancelOperation(new TCancelOperationReq(context.getOperationHandle()));
            }
        }
        catch (TException e)
        {
            throw thriftError("CancelOperation", e);
        }
    }

    @Override
    public void getResultSetMetadata(HiveOperationContext context) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, context);
        // A canceled operation throws HY008 here, before any metadata request is sent.
        waitForResults(context);
        context.m_RsMdReq = new TGetResultSetMetadataReq(context.getOperationHandle());
        try
        {
            context.m_RsMdResp = m_client.GetResultSetMetadata(context.m_RsMdReq);
        }
        catch (TException e)
        {
            throw thriftError("GetResultSetMetadata", e);
        }
        checkStatus(context.m_RsMdResp.getStatus(), "GetResultSetMetadata", null);
        // A response without a schema gives zero columns and an empty type array.
        context.m_rsMdColumns = context.m_RsMdResp.isSetSchema()
            ? context.m_RsMdResp.getSchema().getColumns() : new ArrayList<TColumnDesc>();
        context.m_columnTypes = new short[context.m_rsMdColumns.size()];
        for (int i = 0; i < context.m_columnTypes.length; ++i)
        {
            // The SQL types are kept on the context; makeHS2Buffer hands the same array to each
            // fetched block.
            context.m_columnTypes[i] = HiveHS2ClientUtils.getSqlType(context.m_rsMdColumns.get(i));
        }
    }

    /**
     * Fetches the next block of rows with at least one row into rowset.m_buffer.
     *
     * @return False when the result has no more rows.
     */
    @Override
    public boolean fetchRows(RowsetBuffer<HiveServer2BaseBuffer> rowset, HiveOperationContext context)
        throws ErrorException
    {
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths)
        {
            LogUtilities.logFunctionEntrance(m_logger, context);
        }
        waitForResults(context);
        // The request is built once per operation and reused, so each call continues with
        // FETCH_NEXT. Its size is the statement fetch size if positive, else RowsFetchedPerBlock,
        // which defaults to 10000.
        if (null == context.m_fetchResultsReq)
        {
            context.m_fetchResultsReq = new TFetchResultsReq(
                context.getOperationHandle(),
                TFetchOrientation.FETCH_NEXT,
                (0 < context.m_fetchSize) ? context.m_fetchSize : m_settings.m_rowsFetchedPerBlock);
        }
        // Blocks with no rows are skipped while the server may have more, so a true return always
        // means the buffer holds at least one row.
        while (context.m_serverHasMoreRows)
        {
            try
            {
                handleFetchResultsRequest(rowset, context);
            }
            catch (ErrorException e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                // ErrorExceptions pass through unchanged; any other Throwable, Errors included,
                // becomes HIVE_ROW_FETCHING_ERR with state 08S01.
                throw createError("08S01", HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR, e, String.valueOf(e.getMessage()));
            }
            TFetchResultsResp resp = rowset.m_buffer.getHiveServer2Buffer();
            // The status is checked only after the new block has already replaced the previous one
            // in rowset.m_buffer.
            checkStatus(resp.getStatus(), "FetchResults", null);
            rowset.m_buffer.initializeBuffer();
            int rows = rowset.m_buffer.getNumRowsInBuffer();
            // When HiveHS2ClientUtils.correctHasMoreRowsResult holds, the server's hasMoreRows
            // flag decides. Otherwise more rows are assumed as long as this block was not empty,
            // so the last fetch returns 0 rows and ends the loop.
            context.m_serverHasMoreRows = HiveHS2ClientUtils.correctHasMoreRowsResult(m_settings, m_logger)
                ? resp.isHasMoreRows() : (0 < rows);
            if (0 < rows)
            {
                return true;
            }
        }
        // Reached at once when an earlier call has already seen the end of the result.
        return false;
    }

    @Override
    public HiveExecutionContext getCatalogs() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TGetCatalogsResp resp = m_client.GetCatalogs(new TGetCatalogsReq(m_sessionHandle));
            // createMetadataContext checks the status first, so a failed request creates no
            // context.
            return createMetadataContext("GetCatalogs", resp.getStatus(), resp.getOperationHandle());
        }
        catch (TException e)
        {
            throw thriftError("GetCatalogs", e);
        }
    }

    @Override
    public HiveExecutionContext getSchemas(String catalog, String schemaPattern) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern);
        try
        {
            // Null catalog or pattern arguments leave those optional request fields unset.
            TGetSchemasResp resp = m_client.GetSchemas(
                new TGetSchemasReq(m_sessionHandle).setCatalogName(catalog).setSchemaName(schemaPattern));
            return createMetadataContext("GetSchemas", resp.getStatus(), resp.getOperationHandle());
        }
        catch (TException e)
        {
            throw thriftError("GetSchemas", e);
        }
    }

    @Override
    public HiveExecutionContext getTables(
        String catalog,
        String schemaPattern,
        String tablePattern,
        List<String> tableTypes) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tablePattern, tableTypes);
        try
        {
            TGetTablesResp resp = m_client.GetTables(new TGetTablesReq(m_sessionHandle).setCatalogName(catalog)
                .setSchemaName(schemaPattern).setTableName(tablePattern).setTableTypes(tableTypes));
            return createMetadataContext("GetTables", resp.getStatus(), resp.getOperationHandle());
        }
        catch (TException e)
        {
            throw thriftError("GetTables", e);
        }
    }

    @Override
    public HiveExecutionContext getTableTypes() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TGetTableTypesResp resp = m_client.GetTableTypes(new TGetTableTypesReq(m_sessionHandle));
            return createMetadataContext("GetTableTypes", resp.getStatus(), resp.getOperationHandle());
        }
        catch (TException e)
        {
            throw thriftError("GetTableTypes", e);
        }
    }

    @Override
    public HiveExecutionContext getColumns(
        String catalog,
        String schemaPattern,
        String tablePattern,
        String columnPattern) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tablePattern, columnPattern);
        try
        {
            TGetColumnsResp resp = m_client.GetColumns(new TGetColumnsReq(m_sessionHandle).setCatalogName(catalog)
                .setSchemaName(schemaPattern).setTableName(tablePattern).setColumnName(columnPattern));
            return createMetadataContext("GetColumns", resp.getStatus(), resp.getOperationHandle());
        }
        catch (TException e)
        {
            throw thriftError("GetColumns", e);
        }
    }

    @Override
    public HiveExecutionContext getFunctions(
        String catalog,
        String schemaPattern,
        String functionPattern) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, functionPattern);
        try
        {
            // The function name is a required field: a null pattern matches every name.
            TGetFunctionsResp resp = m_client.GetFunctions(
                new TGetFunctionsReq(m_sessionHandle, (null == functionPattern) ? "%" : functionPattern)
                    .setCatalogName(catalog).setSchemaName(schemaPattern));
            return createMetadataContext("GetFunctions", resp.getStatus(), resp.getOperationHandle());
        }
        catch (TException e)
        {
            throw thriftError("GetFunctions", e);
        }
    }

    @Override
    public HiveExecutionContext getTypeInfo() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TGetTypeInfoResp resp = m_client.GetTypeInfo(new TGetTypeInfoReq(m_sessionHandle));
            return createMetadataContext("GetTypeInfo", resp.getStatus(), resp.getOperationHandle());
        }
        catch (TException e)
        {
            throw thriftError("GetTypeInfo", e);
        }
    }

    /**
     * @return The value of the GetInfo type as text.
     */
    @Override
    public String getInfo(TGetInfoType infoType) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, infoType);
        try
        {
            TGetInfoResp resp = m_client.GetInfo(new TGetInfoReq(m_sessionHandle, infoType));
            checkStatus(resp.getStatus(), "GetInfo", null);
            // The info value is a Thrift union, and its set field is turned into text: a string
            // comes back unchanged, a number as its decimal text.
            return String.valueOf(resp.getInfoValue().getFieldValue());
        }
        catch (TException e)
        {
            throw thriftError("GetInfo", e);
        }
    }

    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * Closes the session, then the transport.
     */
    @Override
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            if (null != m_heartBeatThread)
            {
                // The heartbeat is stopped before the session is closed.
                m_heartBeatThread.stop();
            }
            if (null != m_sessionHandle)
            {
                TSessionHandle sessionHandle = m_sessionHandle;
                // The handle is cleared before CloseSession is sent, so a second disconnect sends
                // nothing even when the first close failed.
                m_sessionHandle = null;
                m_client.CloseSession(new TCloseSessionReq(sessionHandle));
            }
        }
        catch (TException e)
        {
            throw createError("08S01", HiveJDBCMessageKey.CONN_DICONNECT_ERR, e, e.getMessage());
        }
        finally
        {
            // The transport is closed in every case, including after a failed CloseSession.
            m_client.getInputProtocol().getTransport().close();
        }
    }

    /**
     * Keeps the operation alive on the server.
     *
     * @return False when the operation is no longer open or running on the server.
     */
    public boolean sendHeartBeat(TOperationHandle handle)
    {
        try
        {
            TGetOperationStatusResp resp = m_client.GetOperationStatus(new TGetOperationStatusReq(handle));
            TOperationState state = resp.getOperationState();
            // The operation counts as alive only with a success status and a FINISHED, RUNNING,
            // PENDING or INITIALIZED state; CANCELED, CLOSED, ERROR and any other state give
            // false.
            return isSuccess(resp.getStatus()) && (TOperationState.FINISHED_STATE == state
                || TOperationState.RUNNING_STATE == state || TOperationState.PENDING_STATE == state
                || TOperationState.INITIALIZED_STATE == state);
        }
        catch (TException e)
        {
            // Transport errors are logged as warnings and reported as not alive instead of being
            // thrown.
            LogUtilities.logWarning(e, m_logger);
            return false;
        }
    }

    @Override
    public HiveServer2BaseBuffer makeHS2Buffer(HiveOperationContext context)
    {
        HS2Buffer buffer = new HS2Buffer(m_logger, m_settings);
        // The context's type array is assigned, not copied, so every block of the operation sees
        // the same types.
        buffer.m_columnTypes = context.m_columnTypes;
        return m_settings.m_useMaterializedResultSet
            ? new MaterializedHS2Buffer(m_logger, m_settings, buffer, context) : buffer;
    }

    /**
     * Sends one FetchResults request of the operation and puts the response, not yet initialized,
     * in rowset.m_buffer.
     */
    protected void handleFetchResultsRequest(
        RowsetBuffer<HiveServer2BaseBuffer> rowset,
        HiveOperationContext requestContext) throws Throwable
    {
        HiveServer2BaseBuffer buffer = makeHS2Buffer(requestContext);
        // The previous buffer is closed only after FetchResults returns, so a failed fetch leaves
        // the old block in rowset.m_buffer.
        buffer.setHiveServer2Buffer(m_client.FetchResults(requestContext.m_fetchResultsReq));
        if (null != rowset.m_buffer)
        {
            rowset.m_buffer.close();
        }
        rowset.m_buffer = buffer;
    }

    /**
     * Makes a client wrapper on another connection to the server, with the settings of this one.
     */
    protected HS2ClientWrapper createHS2ClientWrapper(TProtocol protocol) throws ErrorException
    {
        // Always builds the plain wrapper, whatever the AuthMech.
        return new HS2ClientWrapper(protocol, m_logger, m_settings);
    }

    /**
     * Polls the status of a running operation until it ends. A cancel of the statement cancels
     * the operation and marks the context canceled; the query timeout cancels and closes it.
     */
    private void waitForCompletion(HiveOperationContext context) throws ErrorException
    {
        long interval = 0;
        // The loop ends on FINISHED (m_isExecutionComplete) or on any cancel, whether it comes
        // from the statement, the server or an interrupt. Metadata contexts are already complete
        // and skip the loop.
        while (!context.m_isExecutionComplete && !context.m_isManualCanceled.get())
        {
            if (context.isCanceled())
            {
                cancelOperation(context);
                context.m_isManualCanceled.set(true);
                // This break leaves the while loop; the breaks inside the switch only end the
                // switch, after which the loop condition decides.
                break;
            }
            TGetOperationStatusResp resp;
            try
            {
                resp = m_client.GetOperationStatus(new TGetOperationStatusReq(context.getOperationHandle()));
            }
            catch (TException e)
            {
                throw thriftError("GetOperationStatus", e);
            }
            checkStatus(resp.getStatus(), "GetOperationStatus", context.m_operation);
            switch (resp.getOperationState())
            {
                case FINISHED_STATE:
                    context.m_isExecutionComplete = true;
                    break;
                case CANCELED_STATE:
                    // The server canceled the operation, and it is marked the same way as a manual
                    // cancel.
                    context.m_isManualCanceled.set(true);
                    break;
                case INITIALIZED_STATE:
                case PENDING_STATE:
                case RUNNING_STATE:
                    // m_timeoutVal is in milliseconds: with 30000, the check fires once more than
                    // 30000 ms have passed since the execute request, and the error reports 30
                    // seconds.
                    if (0 < context.m_timeoutVal
                        && System.currentTimeMillis() - context.m_startTime > context.m_timeoutVal)
                    {
                        cancelOperation(context);
                        // The operation is canceled and closed before HYT00 is thrown, so it
                        // leaves no open handle and no heartbeat entry.
                        closeOperation(context);
                        throw createError(
                            "HYT00", HiveJDBCMessageKey.HIVE_QUERY_TIMEOUT, null, String.valueOf(context.m_timeoutVal / 1000));
                    }
                    // The wait doubles from 10 ms: 10, 20, 40, 80, 160, 320, then 500 ms for every
                    // later poll.
                    interval = Math.min(Math.max(2 * interval, 10), MAX_POLL_INTERVAL);
                    try
                    {
                        Thread.sleep(interval);
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt flag is restored and the operation canceled; the loop then
                        // ends on the cancel flag.
                        Thread.currentThread().interrupt();
                        cancelOperation(context);
                        context.m_isManualCanceled.set(true);
                    }
                    break;
                default:
                    // Any other state, such as an error, closed or unknown state, raises
                    // HIVE_QUERY_EXE_ERR with the server's message and SQL state, or the default
                    // state when the server sets none.
                    throw createError(
                        resp.isSetSqlState() ? resp.getSqlState() : ErrorException.DEFAULT_SQL_STATE,
                        HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR,
                        null,
                        resp.getErrorMessage(),
                        resp.isSetSqlState() ? resp.getSqlState() : ErrorException.DEFAULT_SQL_STATE,
                        context.m_operation);
            }
        }
    }

    /**
     * Waits for an operation started asynchronously; a cancel is an error here.
     */
    private void waitForResults(HiveOperationContext context) throws ErrorException
    {
        waitForCompletion(context);
        if (context.m_isManualCanceled.get())
        {
            // HY008 reports the cancel to a caller that needs the results.
            throw createError("HY008", HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL, null);
        }
    }

    private HiveExecutionContext createMetadataContext(String call, TStatus status, TOperationHandle handle)
        throws ErrorException
    {
        checkStatus(status, call, null);
        HiveExecutionContext context = new HiveExecutionContext(m_settings);
        // The handle is wrapped in a TExecuteStatementResp and stored in m_executeResponse, the
        // field executeStatement fills. The context is marked complete, so waitForCompletion does
        // not poll it.
        context.m_executeResponse = new TExecuteStatementResp(status).setOperationHandle(handle);
        context.m_operation = call;
        context.m_hasOpenOperation = true;
        context.m_isExecutionComplete = true;
        return context;
    }

    private static boolean isSuccess(TStatus status)
    {
        // Both SUCCESS and SUCCESS_WITH_INFO count as success.
        return TStatusCode.SUCCESS_STATUS == status.getStatusCode()
            || TStatusCode.SUCCESS_WITH_INFO_STATUS == status.getStatusCode();
    }

    /**
     * Throws the server's error when the status is not a success: HIVE_QUERY_EXE_ERR when a query
     * is given, else HIVE_OPERATION_ERR naming the call.
     */
    private void checkStatus(TStatus status, String call, String query) throws ErrorException
    {
        if (isSuccess(status))
        {
            return;
        }
        String sqlState = status.isSetSqlState() ? status.getSqlState() : ErrorException.DEFAULT_SQL_STATE;
        // Without an error message, the name of the status code is used instead, such as
        // ERROR_STATUS.
        String message = status.isSetErrorMessage() ? status.getErrorMessage() : String.valueOf(status.getStatusCode());
        throw (null == query)
            ? createError(sqlState, HiveJDBCMessageKey.HIVE_OPERATION_ERR, null, call, message)
            : createError(sqlState, HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR, null, message, sqlState, query);
    }

    private static ErrorException thriftError(String call, TException e)
    {
        // Each Thrift failure is reported as HIVE_OPERATION_ERR with state 08S01, naming the call
        // and carrying the exception as its cause.
        return createError("08S01", HiveJDBCMessageKey.HIVE_OPERATION_ERR, e, call, e.getMessage());
    }

    private static ErrorException createError(String sqlState, HiveJDBCMessageKey key, Throwable cause, String... params)
    {
        ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createException(sqlState, key.name(), params);
        // The cause is attached only when one is given.
        if (null != cause)
        {
            e.initCause(cause);
        }
        return e;
    }
}
