package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCStatement;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkDirectResults;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is the abstraction of the execution context of a single driver operation
 * to the HiveServer2 server.
 */
public abstract class HiveOperationContext {

  /* default row count value, meaning the row count is unknown */
  private static final long HC_ROW_COUNT_UNKNOWN = -1L;

  /* default rowcount operation flag. Indicates that rowcount operation in not
     support */
  final  static boolean    HC_DEFAULT_HAS_ROWCOUNT_RESULT = false;


  /* Fetch Request */
  public TFetchResultsReq m_fetchResultsReq = null;

  /**
   * Filled in by callers; left null until then.
   */
  public short[] m_columnTypes = null;

  /* Flag used to ensure that close operation is not called on HS2 multipletime. */
  public boolean m_hasOpenOperation = false;
  /**
   * Atomic because cancellation may be requested from a thread other than the one running the
   * operation.
   */
  public AtomicBoolean  m_isManualCanceled = new AtomicBoolean(false);

  public Throwable  m_backgroundFetcherError = null;
  /**
   * Starts with zero permits, so an acquire blocks until a release is made.
   */
  public Semaphore m_fetchEndSemaphore = new Semaphore(0);
  /**
   * A value of -1 means no thread has been recorded yet.
   */
  public long m_foregroundThreadID = -1, m_backgroundThreadID = -1;
  public long m_startTime = 0;
  public long m_timeoutVal = 0;
  public String m_operation = null;
  public ArrayList<ColumnMetadata> m_selectColumns = null;
  /* A flag to indicate whether or not the current statement is in the completed state. */
  public boolean m_isExecutionComplete = false;

  /*
   * <code>true</code> indicates that from the server's point of view
   * there are data to fetch.
   */
  public boolean m_serverHasMoreRows = true;

  /*
   * Whether operationStatus exists in the direct results provided with the ExecuteStatementResp.
   */
  public boolean m_hasDROperationStatusResp = false;
  /*
   * Whether getResultSetMetadata exists in the direct results provided with the ExecuteStatementResp.
   */
  public boolean m_hasDRGetRsmdResp = false;
  /*
   * Whether fetchResults exists in the direct results provided with the ExecuteStatementResp.
   */
  public boolean m_hasDRFetchResp = false;
  /*
   * Whether closeOperation exists in the direct results provided with the ExecuteStatementResp.
   */
  public boolean m_hasDRCloseOpResp = false;

  /*
   * Whether the spark row sets are LZ4 compressed.
   */
  public boolean m_isLz4Compressed = false;

  /*
   * ExecuteStatementResp.getDirectResults() from HS2 server; can have multiple parts.
   */
  public TSparkDirectResults m_directResults = null;

  /*
   * Whether the spark row sets are Arrow-based.
   */
  public boolean m_hasArrowResults = false;

  /*
   * List of result set metadata columns (NOT getResultSetMetadata() response)
   */
  public List<TColumnDesc> m_rsMdColumns = null;

  /*
   * The statement that was used to construct this operation context.
   */
  public HiveJDBCStatement m_statement;

  /* Fetch Size to be used for fetching rows.
  */
  public int m_fetchSize = 0;

  /**
   * Stays at -1 until a row count is known; callers must treat negative values as unknown.
   */
  public long m_rowCount = HC_ROW_COUNT_UNKNOWN;

  /**
   * Starts false, meaning no row count result is available unless set later.
   */
  public boolean m_hasRowcountResult  = HC_DEFAULT_HAS_ROWCOUNT_RESULT;

  /**
   * Keeps offset of the new available row sets after getting MoreRows from server.
   * The purpose of this field is to determine the start offset of new available row sets
   * to determine whether there is a gap in downloaded row sets or not.
   */
  public long m_driverSideStartRowOffset;

  /**
   * Shared driver settings passed in at construction.
   */
  public HiveJDBCSettings m_settings;

  /** Flag used to indicate whether or not the server has returned result links for this operation. */
  public boolean m_isServerReturnedResultLinks = false;

  /** Flag that indicates whether the current operation has been registered with the heartbeat handler. */
  public boolean m_heartbeatRegistered = false;

  /** The result set metadata request and response. */
  public TGetResultSetMetadataReq m_RsMdReq;
  public TGetResultSetMetadataResp m_RsMdResp;

  /** The internal structures for supporting the multi-socket fetch. */
  public HiveMultiSocketFetchContext m_multiSocketFetchCtx;

  /**
   * Constructor for an operation context.
   *
   * @param settings  The current JDBC driver settings.
   */
  public HiveOperationContext(HiveJDBCSettings settings) {
    m_settings            = settings;
    // Each operation gets its own multi-socket fetch context, which fetch handlers lock
    // individually.
    m_multiSocketFetchCtx = new HiveMultiSocketFetchContext();
  }

  /**
   * Gets the logger from the current statement of the operation context.
   *
   * @return The logger being used by the statement.
   */
  public ILogger getLogger() {
    if (null != m_statement) {
      // Returns null when no statement has been set, so callers must allow for a null logger.
      return m_statement.getLog();
    } else {
      return null;
    }
  }

  /**
   * Gets the current statement of the operation context.
   *
   * @return The current statement.
   */
  public HiveJDBCStatement getStatement() {
    return m_statement;
  }

  public boolean isCanceled() {
    if (null != m_statement) {
      // With no statement attached, the operation is reported as not canceled.
      return m_statement.isCanceled();
    } else {
      return false;
    }
  }

  /**
   * Sets the current statement of the current operation context.
   *
   * @param statement  The statement with which to store in the operation context.
   */
  public void setStatement(HiveJDBCStatement statement) {
    m_statement = statement;
  }

  /**
   * Helper method to handle a TSparkDirectResults object.
   *
   * @param logger   The logger for logging the execution.
   * @param response The TSparkDirectResults object with which to parse.
   */
  protected void handleDirectResultsResp(
      ILogger logger,
      TSparkDirectResults response) {
    LogUtilities.logFunctionEntrance(logger);

    // Stores the whole response; the flags below record which parts were present so later steps
    // can use them instead of making a separate server call.
    m_directResults = response;

    // Calculate the boolean flags from the various direct results object.
    m_hasDROperationStatusResp = response.isSetOperationStatus();
    m_hasDRGetRsmdResp         = response.isSetResultSetMetadata();
    m_hasDRFetchResp           = response.isSetResultSet();
    m_hasDRCloseOpResp         = response.isSetCloseOperation();

    LogUtilities.logDebug(
        "Received: operationStatus=" + m_hasDROperationStatusResp +
        ", resultSetMetadata=" + m_hasDRGetRsmdResp +
        ", resultSet=" + m_hasDRFetchResp +
        ", closeOperation=" + m_hasDRCloseOpResp,
        logger);
  }

  /**
   * Abstract method for getting the operation handle.
   *
   * This is to wrap around the execution-response type (e.g. TExecuteStatementResp, etc).
   *
   * @return The operation handle of this context.
   */
  public abstract TOperationHandle getOperationHandle();

}
