/*
 * Wraps the generated TCLIService Thrift client so that each top-level RPC runs through
 * executeWithRetry, which can repeat a call after an HTTP retry exception and can mark single
 * attempts for emulated HTTP errors. Each public RPC override logs its request and hands
 * executeWithRetry an anonymous TCLIFunction. That callback's clientCall reaches the inherited
 * implementation through a private callX helper, which in turn goes through the send_ and recv_
 * overrides that log and lock this client. Per-call state such as the current API name and the
 * active emulation settings lives in the shared TEHTTPSettings object. While zero-row testing is
 * enabled, FetchResults can return synthetic empty blocks instead of calling the server.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.HttpErrorEmulationSettings;
import com.wellerix.impala.hivecommon.HttpRetrySettings;
import com.wellerix.impala.hivecommon.exceptions.TEHttpRetryException;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TBoolColumn;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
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
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TException;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

/**
 * Because it overrides methods of TCLIService.Client, code holding it as the base type still gets
 * the retrying and locking behaviour through virtual dispatch.
 */
public class HS2ClientWrapper extends TCLIService.Client
{
  /**
   * Passed to LogUtilities.logFunctionEntrance by every override; the constructors store it as
   * given, with no null check.
   */
  private ILogger m_logger;

  private HiveJDBCSettings m_settings;

  /*
   * Execute the TCLIFunction clientCall() with http retry settings from teHttpSettings.
   *
   * This function will call the API specified by TCLIFunction with the given request object.
   * It will process any errors and retry the API if they errored and
   * match a configured HttpRetrySetting.
   */
  public synchronized Object executeWithRetry(TCLIFunction clientCall,
                                          Object request,
                                          HS2ClientWrapper clientStore)
      throws TException {
    // Stays null until an attempt returns; a call that never succeeds leaves by throwing, so a
    // null return can only come from clientCall itself returning null.
    Object response = null;
    // Starts true so at least one attempt runs; it turns false on success or when no retry setting
    // accepts the failure.
    boolean shouldRetry = true;
    // Recorded before any attempt because shouldReexecuteRequest hands m_currentAPICall to each
    // HttpRetrySettings.shouldRetry. Every call made from this class passes this as clientStore,
    // so fields read through either name are the same; the method is synchronized on this, so
    // callers sharing one wrapper run it one at a time.
    clientStore.m_teHttpSettings.m_currentAPICall = clientCall.getApiCallName();
    // Reset runs once per executeWithRetry call, not once per attempt, so whatever the retry
    // settings carry starts fresh for each API call and builds up across that call's retries.
    for (HttpRetrySettings settings : m_teHttpSettings.m_httpRetrySettingsList) {
      settings.reset();
    }
    while (shouldRetry) {
      // Looked up again on every attempt, keyed by the name getApiCallName returns; an API with no
      // entry in the map never has an attempt marked for emulation.
      HttpErrorEmulationSettings errorEmulationSettings =
          clientStore.m_teHttpSettings.m_httpErrorEmulationSettingsMap
                                      .get(clientCall.getApiCallName());

      if (null != errorEmulationSettings) {
        // If we have an ErrorEmulationSettings for this api, then increment the execution count,
        // and apply whether this execution will need to emulate an error failure.
        errorEmulationSettings.m_apiIndex++;
        // m_apiIndex grows by one per attempt, retries included, and is never reset here, so it
        // keeps counting across all calls of that API on this settings object. Example: two
        // CloseSession calls where the first retries once add three to it, one per attempt.
        if (errorEmulationSettings.shouldEmulateError()) {
          // Publishing the settings on the shared TEHTTPSettings is how this attempt is marked;
          // the else branches clear the field so a mark left by an earlier attempt does not carry
          // into this one.
          clientStore.m_teHttpSettings.m_currentHttpErrorEmulationSettings =
              errorEmulationSettings;
        } else {
          clientStore.m_teHttpSettings.m_currentHttpErrorEmulationSettings = null;
        }
      } else {
        clientStore.m_teHttpSettings.m_currentHttpErrorEmulationSettings = null;
      }

      try {
        // Any exception other than TEHttpRetryException propagates straight out of the loop with
        // no retry.
        response = clientCall.clientCall(request, clientStore);
        shouldRetry = false;
      } catch (TEHttpRetryException e) {
        // Decided by the retry settings alone; the loop keeps no attempt count of its own, so it
        // ends only when clientCall returns, throws something else, or every
        // HttpRetrySettings.shouldRetry answers false.
        shouldRetry = shouldReexecuteRequest(e);
        if (!shouldRetry) {
          // Stays empty unless the failure carried a retry-after value, that is, any value other
          // than -1.
          String msgDetailPrefix = "";
          // If we're not supposed to retry, and we've gotten back a retry after code, then the
          // code in that retry after interval must have had retry disabled.
          if (-1 != e.retryAfterTime) {
            // Looks for a setting that is disabled and whose code ranges contain the error code.
            // Example: a disabled setting with key K whose ranges cover the code yields the prefix
            // "K is disabled, but received a HTTP retry after response. Configure these values
            // with K and KTimeout. Error from server: " ahead of the server message.
            for (HttpRetrySettings settings : m_teHttpSettings.m_httpRetrySettingsList) {
              if (!settings.m_enableRetry &&
                  settings.m_codeRanges.IsNumberInIntervals(e.errorCode)) {
                msgDetailPrefix =
                    settings.m_httpRetryType.m_httpRetryTypeKey + " is disabled, but received a" +
                    " HTTP retry after response. Configure these values with " +
                    settings.m_httpRetryType.m_httpRetryTypeKey + " and " +
                    settings.m_httpRetryType.m_httpRetryTypeKey + "Timeout. Error from server: ";
                // Only the first matching setting is named in the message; later matches are not
                // reported.
                break;
              }
            }
          }
          // The retry exception is replaced rather than rethrown: callers see a
          // TTransportException whose text is the prefix plus the exception's own message, and the
          // TEHttpRetryException is not attached as its cause.
          throw new TTransportException(msgDetailPrefix +
                                        e.getMessage());
        }
      }
    }

    return response;
  }
  /**
   * This constructor and the one taking separate input and output protocols leave m_settings
   * unassigned and keep HTTP settings of their own, with no retry or emulation settings. Only the
   * constructor that takes HiveJDBCSettings sets the HTTP retry and emulation settings.
   */
  public HS2ClientWrapper(TProtocol prot, ILogger logger) {
    // super(prot) runs before the field initializers, so m_teHttpSettings already holds its
    // default TEHTTPSettings when this body runs.
    super(prot);
    m_logger = logger;
  }

  public HS2ClientWrapper(TProtocol prot, ILogger logger, HiveJDBCSettings settings) {
    super(prot);
    m_logger = logger;
    // Stores a reference, not a copy, so counters and current-call fields updated by this client,
    // such as m_resultSetBlocksFetched, are shared with anything else holding
    // settings.m_thriftHTTPSettings. A null settings argument throws NullPointerException here.
    m_teHttpSettings = settings.m_thriftHTTPSettings;
    m_settings = settings;
  }

  public HS2ClientWrapper(TProtocol iprot, TProtocol oprot, ILogger logger) {
    // Hands separate input and output protocols to the Thrift base client; otherwise it matches
    // the first constructor.
    super(iprot, oprot);
    m_logger = logger;
  }

  /**
   * Callback that executeWithRetry uses to run one attempt and to name it; the name both keys
   * m_httpErrorEmulationSettingsMap and becomes m_currentAPICall.
   */
  interface TCLIFunction {
    /*
     * Call a single TCLIService Call with the request object and then return the response
     */
    public Object clientCall(Object request, HS2ClientWrapper clientStore)
        throws TException;

    /**
     * Should return the same string on every call, since executeWithRetry reads it once for
     * m_currentAPICall and again on each attempt for the emulation lookup.
     */
    public String getApiCallName();
  }

  @Override
  public TCancelDelegationTokenResp CancelDelegationToken(final TCancelDelegationTokenReq req)
      throws TException
  {
    // Logs the request once per public call, so retries add no further entries at this level; the
    // send_ and recv_ overrides still log once per attempt.
    LogUtilities.logFunctionEntrance(m_logger, req);
    // The cast matches the type clientCall returns; a null response passes through the cast as
    // null.
    return (TCancelDelegationTokenResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TCancelDelegationTokenResp clientCall(Object request,
                                                     HS2ClientWrapper clientStore)
            throws TException {
          // Goes through the private helper rather than clientStore.CancelDelegationToken, which
          // would resolve to this override and start executeWithRetry again recursively.
          return clientStore.callCancelDelegationToken((TCancelDelegationTokenReq)request);
        }

        @Override
        public String getApiCallName() {
          // These literal names are matched against configured emulation entries and passed to the
          // retry settings, so changing one changes which settings apply to that RPC.
          return "CancelDelegationToken";
        }
    }, req, this);
  }

  @Override
  public TCloseOperationResp CloseOperation(final TCloseOperationReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TCloseOperationResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TCloseOperationResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callCloseOperation((TCloseOperationReq)request);
        }

        @Override
        public String getApiCallName() {
          return "CloseOperation";
        }
    }, req, this);
  }

  @Override
  public TCloseImpalaOperationResp CloseImpalaOperation(final TCloseImpalaOperationReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TCloseImpalaOperationResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TCloseImpalaOperationResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callCloseImpalaOperation((TCloseImpalaOperationReq)request);
        }

        @Override
        public String getApiCallName() {
          return "CloseImpalaOperation";
        }
    }, req, this);
  }

  @Override
  public TCloseSessionResp CloseSession(final TCloseSessionReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TCloseSessionResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TCloseSessionResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callCloseSession((TCloseSessionReq)request);
        }

        @Override
        public String getApiCallName() {
          return "CloseSession";
        }
    }, req, this);
  }

  @Override
  public TExecuteStatementResp ExecuteStatement(final TExecuteStatementReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    // A retried ExecuteStatement sends the same request object again, so whether repeating a
    // statement is acceptable is left entirely to the HttpRetrySettings that accept the failure.
    return (TExecuteStatementResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TExecuteStatementResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callExecuteStatement((TExecuteStatementReq)request);
        }

        @Override
        public String getApiCallName() {
          return "ExecuteStatement";
        }
    }, req, this);
  }

  @Override
  public TFetchResultsResp FetchResults(final TFetchResultsReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    // While m_emulateZeroRowBlocks exceeds m_resultSetBlocksFetched, zero-row emulation skips
    // executeWithRetry, the server, and the retry and emulation bookkeeping. Example: with
    // m_emulateZeroRowBlocks 2 and the counter at 0, the first two calls return synthetic blocks,
    // moving the counter to 1 and then 2, and the third call goes to the server.
    if (m_teHttpSettings.m_enableZeroRowsTesting &&
        m_teHttpSettings.m_emulateZeroRowBlocks > m_teHttpSettings.m_resultSetBlocksFetched) {
      // The synthetic response reports that more rows follow, holds a single boolean column with
      // no values, and carries SUCCESS_STATUS so its status does not read as an error.
      TFetchResultsResp resp = new TFetchResultsResp();
      resp.setHasMoreRows(true);
      TRowSet rows = new TRowSet();
      TColumn column = new TColumn();
      column.setBoolVal(new TBoolColumn());
      rows.addToColumns(column);
      resp.setResults(rows);
      resp.setStatus(new TStatus(TStatusCode.SUCCESS_STATUS));
      // Only synthetic blocks advance this counter here, and nothing in this class resets it, so
      // the emulation covers just the first m_emulateZeroRowBlocks fetches counted on this
      // settings object.
      m_teHttpSettings.m_resultSetBlocksFetched++;
      return resp;
    } else {
      // Once the emulated blocks are used up, FetchResults follows the same retry path as the
      // other RPCs.
      return (TFetchResultsResp)executeWithRetry(new TCLIFunction() {
        @Override
        public TFetchResultsResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callFetchResults((TFetchResultsReq)request);
        }

        @Override
        public String getApiCallName() {
          return "FetchResults";
        }
      }, req, this);
    }
  }

  @Override
  public TGetCatalogsResp GetCatalogs(final TGetCatalogsReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetCatalogsResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetCatalogsResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetCatalogs((TGetCatalogsReq)request);
        }

    @Override
    public String getApiCallName() {
      return "GetCatalogs";
    }
    }, req, this);
  }

  @Override
  public TGetColumnsResp GetColumns(final TGetColumnsReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetColumnsResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetColumnsResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetColumns((TGetColumnsReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetColumns";
        }
    }, req, this);
  }

  @Override
  public TGetDelegationTokenResp GetDelegationToken(final TGetDelegationTokenReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetDelegationTokenResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetDelegationTokenResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetDelegationToken((TGetDelegationTokenReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetDelegationToken";
        }
    }, req, this);
  }

  @Override
  public TGetFunctionsResp GetFunctions(final TGetFunctionsReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetFunctionsResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetFunctionsResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetFunctions((TGetFunctionsReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetFunctions";
        }
    }, req, this);
  }

  @Override
  public TGetInfoResp GetInfo(final TGetInfoReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetInfoResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetInfoResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetInfo((TGetInfoReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetInfo";
        }
    }, req, this);
  }

  @Override
  public TGetOperationStatusResp GetOperationStatus(final TGetOperationStatusReq req)
      throws TException
  {
    // Each GetOperationStatus call is a separate executeWithRetry run, so the retry settings are
    // reset and the emulation index advances once per call.
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetOperationStatusResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetOperationStatusResp clientCall(Object request,
                                                  HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetOperationStatus((TGetOperationStatusReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetOperationStatus";
        }
    }, req, this);
  }

  @Override
  public TGetResultSetMetadataResp GetResultSetMetadata(final TGetResultSetMetadataReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetResultSetMetadataResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetResultSetMetadataResp clientCall(Object request,
                                                  HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetResultSetMetadata((TGetResultSetMetadataReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetResultSetMetadata";
        }
    }, req, this);
  }

  @Override
  public TGetSchemasResp GetSchemas(final TGetSchemasReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetSchemasResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetSchemasResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetSchemas((TGetSchemasReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetSchemas";
        }
    }, req, this);
  }

  @Override
  public TGetTableTypesResp GetTableTypes(final TGetTableTypesReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetTableTypesResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetTableTypesResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetTableTypes((TGetTableTypesReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetTableTypes";
        }
    }, req, this);
  }

  @Override
  public TGetTablesResp GetTables(final TGetTablesReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetTablesResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetTablesResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetTables((TGetTablesReq)request);
        }

        @Override
        public String getApiCallName() {
          return "GetTables";
        }}, req, this);
  }

  @Override
  public TGetTypeInfoResp GetTypeInfo(final TGetTypeInfoReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TGetTypeInfoResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TGetTypeInfoResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callGetTypeInfo((TGetTypeInfoReq) request);
        }

        @Override
        public String getApiCallName() {
          return "GetTypeInfo";
        }
    }, req, this);
  }

  @Override
  public TOpenSessionResp OpenSession(final TOpenSessionReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TOpenSessionResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TOpenSessionResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callOpenSession((TOpenSessionReq) request);
        }

        @Override
        public String getApiCallName() {
          return "OpenSession";
        }
    }, req, this);
  }

  @Override
  public TRenewDelegationTokenResp RenewDelegationToken(final TRenewDelegationTokenReq req)
      throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger, req);
    return (TRenewDelegationTokenResp) executeWithRetry(new TCLIFunction() {
        @Override
        public TRenewDelegationTokenResp clientCall(Object request,
                                     HS2ClientWrapper clientStore)
            throws TException {
          return clientStore.callRenewDelegationToken((TRenewDelegationTokenReq) request);
        }

        @Override
        public String getApiCallName() {
          return "RenewDelegationToken";
        }
    }, req, this);
  }

  /* The methods below perform the underlying calls to the Thrift objects.
  They are synchronized on this client object to prevent multiple simultaneous
  calls to the same thrift object. */

  @Override
  public TCancelDelegationTokenResp recv_CancelDelegationToken() throws TException
  {
    // Logs before taking the lock, so the entry appears even while another thread holds it. This
    // is the same monitor executeWithRetry holds, and Java monitors are reentrant, so a recv_
    // reached from inside executeWithRetry re-enters it instead of blocking.
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_CancelDelegationToken();
    }
  }

  @Override
  public TCancelOperationResp recv_CancelOperation() throws TException
  {
    // CancelOperation has send_ and recv_ overrides here but no top-level override, so the
    // inherited CancelOperation reaches these two under the lock but without executeWithRetry,
    // retries or emulation marking.
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_CancelOperation();
    }
  }

  @Override
  public TCloseOperationResp recv_CloseOperation() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_CloseOperation();
    }
  }

  @Override
  public TCloseImpalaOperationResp recv_CloseImpalaOperation() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_CloseImpalaOperation();
    }
  }

  @Override
  public TCloseSessionResp recv_CloseSession() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_CloseSession();
    }
  }

  @Override
  public TExecuteStatementResp recv_ExecuteStatement() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_ExecuteStatement();
    }
  }

  @Override
  public TFetchResultsResp recv_FetchResults() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_FetchResults();
    }
  }

  @Override
  public TGetCatalogsResp recv_GetCatalogs() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetCatalogs();
    }
  }

  @Override
  public TGetColumnsResp recv_GetColumns() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetColumns();
    }
  }

  @Override
  public TGetDelegationTokenResp recv_GetDelegationToken() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetDelegationToken();
    }
  }

  @Override
  public TGetFunctionsResp recv_GetFunctions() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetFunctions();
    }
  }

  @Override
  public TGetInfoResp recv_GetInfo() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetInfo();
    }
  }

  @Override
  public TGetOperationStatusResp recv_GetOperationStatus() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetOperationStatus();
    }
  }

  @Override
  public TGetResultSetMetadataResp recv_GetResultSetMetadata() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetResultSetMetadata();
    }
  }

  @Override
  public TGetSchemasResp recv_GetSchemas() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetSchemas();
    }
  }

  @Override
  public TGetTableTypesResp recv_GetTableTypes() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetTableTypes();
    }
  }

  @Override
  public TGetTablesResp recv_GetTables() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetTables();
    }
  }

  @Override
  public TGetTypeInfoResp recv_GetTypeInfo() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_GetTypeInfo();
    }
  }

  @Override
  public TOpenSessionResp recv_OpenSession() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_OpenSession();
    }
  }

  @Override
  public TRenewDelegationTokenResp recv_RenewDelegationToken() throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      return super.recv_RenewDelegationToken();
    }
  }

  @Override
  public void send_CancelDelegationToken(TCancelDelegationTokenReq args) throws TException
  {
    // The send_ and recv_ overrides log entry without their arguments, unlike the public
    // overrides, which log the request.
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      // Each send_ and recv_ takes the lock on its own, leaving the monitor free between them. A
      // call made through executeWithRetry holds it across both, so other executeWithRetry callers
      // cannot slip a send or receive in between.
      super.send_CancelDelegationToken(args);
    }
  }

  @Override
  public void send_CancelOperation(TCancelOperationReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_CancelOperation(args);
    }
  }

  @Override
  public void send_CloseOperation(TCloseOperationReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_CloseOperation(args);
    }
  }

  @Override
  public void send_CloseImpalaOperation(TCloseImpalaOperationReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_CloseImpalaOperation(args);
    }
  }

  @Override
  public void send_CloseSession(TCloseSessionReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_CloseSession(args);
    }
  }

  @Override
  public void send_ExecuteStatement(TExecuteStatementReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_ExecuteStatement(args);
    }
  }

  @Override
  public void send_FetchResults(TFetchResultsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_FetchResults(args);
    }
  }

  @Override
  public void send_GetCatalogs(TGetCatalogsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetCatalogs(args);
    }
  }

  @Override
  public void send_GetColumns(TGetColumnsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetColumns(args);
    }
  }

  @Override
  public void send_GetDelegationToken(TGetDelegationTokenReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetDelegationToken(args);
    }
  }

  @Override
  public void send_GetFunctions(TGetFunctionsReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetFunctions(args);
    }
  }

  @Override
  public void send_GetInfo(TGetInfoReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetInfo(args);
    }
  }

  @Override
  public void send_GetOperationStatus(TGetOperationStatusReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetOperationStatus(args);
    }
  }

  @Override
  public void send_GetResultSetMetadata(TGetResultSetMetadataReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetResultSetMetadata(args);
    }
  }

  @Override
  public void send_GetSchemas(TGetSchemasReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetSchemas(args);
    }
  }

  @Override
  public void send_GetTableTypes(TGetTableTypesReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetTableTypes(args);
    }
  }

  @Override
  public void send_GetTables(TGetTablesReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetTables(args);
    }
  }

  @Override
  public void send_GetTypeInfo(TGetTypeInfoReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_GetTypeInfo(args);
    }
  }

  @Override
  public void send_OpenSession(TOpenSessionReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_OpenSession(args);
    }
  }

  @Override
  public void send_RenewDelegationToken(TRenewDelegationTokenReq args) throws TException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    synchronized(this) {
      super.send_RenewDelegationToken(args);
    }
  }

  private TCancelDelegationTokenResp callCancelDelegationToken(TCancelDelegationTokenReq req)
      throws TException {
    // Private helpers like this one let the anonymous callbacks reach the inherited implementation
    // without going back through this class's retrying overrides.
    return super.CancelDelegationToken(req);
  }

  private TCloseOperationResp callCloseOperation(TCloseOperationReq req)
      throws TException {
    return super.CloseOperation(req);
  }

  private TCloseImpalaOperationResp callCloseImpalaOperation(TCloseImpalaOperationReq req)
      throws TException {
    return super.CloseImpalaOperation(req);
  }

  private TCloseSessionResp callCloseSession(TCloseSessionReq req)
      throws TException {
    return super.CloseSession(req);
  }

  private TExecuteStatementResp callExecuteStatement(TExecuteStatementReq req)
      throws TException {
    return super.ExecuteStatement(req);
  }

  private TFetchResultsResp callFetchResults(TFetchResultsReq req)
      throws TException {
    // Unlike the public FetchResults, this helper skips the zero-row check, so every attempt made
    // by the retry loop goes to the server.
    return super.FetchResults(req);
  }

  private TGetCatalogsResp callGetCatalogs(TGetCatalogsReq req)
      throws TException {
    return super.GetCatalogs(req);
  }

  private TGetColumnsResp callGetColumns(TGetColumnsReq req)
      throws TException {
    return super.GetColumns(req);
  }

  private TGetDelegationTokenResp callGetDelegationToken(TGetDelegationTokenReq req)
      throws TException {
    return super.GetDelegationToken(req);
  }

  private TGetFunctionsResp callGetFunctions(TGetFunctionsReq req)
      throws TException {
    return super.GetFunctions(req);
  }

  private TGetInfoResp callGetInfo(TGetInfoReq req)
      throws TException {
    return super.GetInfo(req);
  }

  private TGetOperationStatusResp callGetOperationStatus(TGetOperationStatusReq req)
      throws TException {
    return super.GetOperationStatus(req);
  }

  private TGetResultSetMetadataResp callGetResultSetMetadata(TGetResultSetMetadataReq req)
      throws TException {
    return super.GetResultSetMetadata(req);
  }

  private TGetSchemasResp callGetSchemas(TGetSchemasReq req)
      throws TException {
    return super.GetSchemas(req);
  }

  private TGetTableTypesResp callGetTableTypes(TGetTableTypesReq req)
      throws TException {
    return super.GetTableTypes(req);
  }

  private TGetTablesResp callGetTables(TGetTablesReq req)
      throws TException {
    return super.GetTables(req);
  }

  private TGetTypeInfoResp callGetTypeInfo(TGetTypeInfoReq req)
      throws TException {
    return super.GetTypeInfo(req);
  }

  private TOpenSessionResp callOpenSession(TOpenSessionReq req)
      throws TException {
    return super.OpenSession(req);
  }

  private TRenewDelegationTokenResp callRenewDelegationToken(TRenewDelegationTokenReq req)
      throws TException {
    return super.RenewDelegationToken(req);
  }

  /**
   * Initialized before each constructor body runs; the first and third constructors keep this
   * default instance, and the second replaces it with the one held by HiveJDBCSettings. Being
   * package-private, it is also read through clientStore in executeWithRetry.
   */
  TEHTTPSettings m_teHttpSettings = new TEHTTPSettings();

  /* Returns true if any configured HttpRetrySettings says the failed request should be
   * executed again for the current API call and query.
   */
  protected boolean shouldReexecuteRequest(TEHttpRetryException e)
    throws TException {
    // The null guards turn a missing exception or a missing settings object into a "do not retry"
    // answer instead of an exception.
    if (null == e ||
        null == m_teHttpSettings) {
      return false;
    }

    // Settings are asked in list order and the first true answer ends the loop, so later settings
    // are not consulted for that failure; with an empty list nothing is retried. m_currentQuery is
    // passed as it stands, since this class never assigns it.
    for (HttpRetrySettings settings : m_teHttpSettings.m_httpRetrySettingsList) {
      if (settings.shouldRetry(m_teHttpSettings.m_currentAPICall,
                               m_teHttpSettings.m_currentQuery, e)) {
        return true;
      }
    }

    return false;
  }
}
