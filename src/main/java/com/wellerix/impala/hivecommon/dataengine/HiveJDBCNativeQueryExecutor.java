package com.wellerix.impala.hivecommon.dataengine;

import com.wellerix.impala.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.impala.dsi.dataengine.impl.DSIEmptyResultSet;
import com.wellerix.impala.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.wellerix.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.impala.dsi.dataengine.utilities.Nullable;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterType;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.dsi.exceptions.BadDefaultParamException;
import com.wellerix.impala.dsi.exceptions.ExecutingException;
import com.wellerix.impala.dsi.exceptions.OperationCanceledException;
import com.wellerix.impala.dsi.exceptions.ParsingException;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.HiveExecutionContext;
import com.wellerix.impala.hivecommon.api.IExecutorUtility;
import com.wellerix.impala.hivecommon.api.IHiveClient;
import com.wellerix.impala.hivecommon.core.CoreUtils;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.core.HiveJDBCStatement;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.utils.HiveCommonQueryTranslationUtils;
import com.wellerix.impala.jdbc.utils.ParseQueryUtils;
import com.wellerix.impala.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.wellerix.impala.sqlengine.SQLEngineGenericContext;
import com.wellerix.impala.sqlengine.dsiext.dataengine.SqlQueryExecutorContext;
import com.wellerix.impala.sqlengine.exceptions.SQLEngineException;
import com.wellerix.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.impala.sqlengine.parser.DefaultLimitChecker;
import com.wellerix.impala.sqlengine.parser.PTParser;
import com.wellerix.impala.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.WarningCode;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes native queries on the server and exposes their results
 * either as result sets or as row counts.
 */
public class HiveJDBCNativeQueryExecutor implements IQueryExecutor, IExecutorUtility
{
    private static final Pattern SET_DESCR_VALUE = Pattern.compile("(?i)set[^=]*$");
    // Logger, Member variables
    private ILogger     m_logger;
    private IHiveClient   m_client;
    private HiveJDBCStatement     m_statement;
    private HiveJDBCCommonConnection    m_connection;
    // Cached parameter metadata set for prepared statement execution
    ArrayList<ParameterMetadata> m_cachedParameterMetadata = new ArrayList<>();
    private String      m_nativeQuery;
    private HiveJDBCSettings       m_settings;
    private HiveExecutionContext       m_context;
    private SqlQueryExecutorContext m_sqlqueryContext;
    private boolean     m_isDirectExecuteQuery;
    private boolean     m_isPrepareStage;
    private boolean     m_isParamPrepareStage;
    private boolean     m_isRowCountQuery;
    private boolean     m_isQueryTypeIdentified;
    private ConnSettingRequestMap m_requestMap;
    /**
     * -2 means no query has been counted yet; getMetadataForParameters returns the cached metadata
     * only in that state, and getNumParams reports it as 0.
     */
    private int m_parameterCount = -2;
    private ArrayList<ParameterMetadata> m_paramMetadataList;
    private ExecutionResults m_results = new ExecutionResults();

    // Context of the query executed for the limit 0 metadata approach,
    // kept so that it can be closed or cancelled later
     private HiveExecutionContext m_prepareLimitZeroMetadataQueryContext;
    // Parse tree required for SQLEngine to generate HiveQL
    private IPTNode m_parseTreeRoot = null;
    // flag to know if we are making an upsert query
    private boolean m_upsertQuery = false;

    private boolean m_queryTranslationFailed = false;
    private boolean m_rowCountIsSet = false;

    // Statements that return a result set
    public static final String DESCRIBE_CASE = "DESCRIBE";
    public static final String DESC_CASE = "DESC";
    public static final String EXPLAIN_CASE = "EXPLAIN";
    public static final String SELECT_CASE = "SELECT";
    public static final String SHOW_CASE = "SHOW";
    public static final String VALUES_UCASE = "VALUES";
    public static final String SET_CASE = "SET";
    public static final String SET_V_CASE = "SET -V";
    public static final String USE_CATALOG_CASE = "USE CATALOG";
    public static final String USE_CASE = "USE";
    public static final String WITH_CASE = "WITH";
    public static final String COMPUTE_CASE = "COMPUTE";
    public static final String FROM_CASE = "FROM";

    // DDL Statements. Queries starting with any of these
    // are treated as row count queries.
    public static final String DROP_CASE = "DROP";
    public static final String ALTER_CASE = "ALTER";
    public static final String TRUNCATE_CASE = "TRUNCATE";
    public static final String ABORT_CASE = "ABORT";
    public static final String GRANT_CASE = "GRANT";

    // DML Statements. Queries starting with any of these
    // are treated as row count queries.
    public static final String LOAD_DATA_CASE = "LOAD DATA";
    public static final String INSERT_CASE = "INSERT";
    public static final String UPDATE_CASE = "UPDATE";
    public static final String DELETE_CASE = "DELETE";
    // Databricks Spark Sql statements
    public static final String MERGE_CASE = "MERGE";
    public static final String UPSERT_CASE = "UPSERT";
    public static final String CACHE_CASE = "CACHE";
    public static final String CLEAR_CACHE_CASE = "CLEAR CACHE";
    public static final String COPY_INTO_CASE = "COPY INTO";

    // DDL statements are preceded by CREATE.
    public static final String CREATE_CASE = "CREATE";

    /**
     * Constructs an executor without a query.
     *
     * @param in_logger     Used to log information
     * @param in_client     Client to perform operations
     * @param in_statement  Statement that created this executor
     * @param in_connection Connection that created the statement
     * @param in_directExecuteQuery Whether the query is directly executed
     * @param in_sqlqueryContext    SQL query executor context
     * @throws ErrorException
     */
    public HiveJDBCNativeQueryExecutor(
            ILogger in_logger,
            IHiveClient in_client,
            HiveJDBCStatement in_statement,
            HiveJDBCCommonConnection in_connection,
            boolean in_directExecuteQuery,
            SqlQueryExecutorContext in_sqlqueryContext)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(in_logger, in_logger, in_client);

        m_logger = in_logger;
        m_client = in_client;
        m_statement = in_statement;
        m_connection = in_connection;
        m_settings = m_connection.getSettings();
        m_nativeQuery = null;
        m_isQueryTypeIdentified = false;
        m_isDirectExecuteQuery = in_directExecuteQuery;
        m_sqlqueryContext = in_sqlqueryContext;
        m_isParamPrepareStage = true;
    }

    /**
     * Constructs an executor for the given native query.
     * Queries without parameters that return a result set are
     * executed immediately to obtain their metadata.
     *
     * @param in_logger     Used to log information
     * @param in_client     Client to perform operations
     * @param in_statement  Statement that created this executor
     * @param in_nativeQuery    Original or Translated Query
     *                          after preparing
     * @param in_connection Connection that created the statement
     * @param in_requestMap     Connection settings to set
     *                          for query execution
     * @throws ErrorException
     */
    public HiveJDBCNativeQueryExecutor(
            ILogger in_logger,
            IHiveClient in_client,
            HiveJDBCStatement in_statement,
            String in_nativeQuery,
            HiveJDBCCommonConnection in_connection,
            boolean in_directExecuteQuery,
            ConnSettingRequestMap in_requestMap,
            boolean isUpsertQuery,
            boolean isQueryTranslationFailed)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(in_logger, in_logger, in_client, in_nativeQuery);

        m_logger = in_logger;
        m_client = in_client;
        m_statement = in_statement;
        m_connection = in_connection;
        m_settings = m_connection.getSettings();

        if (m_settings.m_stripCatalogName) {
            m_nativeQuery = HiveCommonQueryTranslationUtils
                    .stripCatalogName(in_nativeQuery, m_logger, m_settings, m_connection.getWarningListener());
        } else {
            m_nativeQuery = in_nativeQuery;
        }
        m_isQueryTypeIdentified = true;
        m_isDirectExecuteQuery = in_directExecuteQuery;
        m_isPrepareStage = true;
        m_requestMap = in_requestMap;
        m_upsertQuery = isUpsertQuery;
        m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);
        m_queryTranslationFailed = isQueryTranslationFailed;

        // Must run before the result-type check below; executeQuery also calls it, but the first
        // call fixes the classification.
        setIsRowCountResult(m_nativeQuery);

        if(0 < m_parameterCount)
        {
            m_isParamPrepareStage = true;
        }

        // Result set queries without parameters are executed now so their metadata is available
        // right after prepare; with parameters only an empty result set placeholder is exposed
        // until execute.
        if(!isRowCountQuery())
        {
            if(0 < m_parameterCount)
            {
                m_results = new ExecutionResults();
                m_results.addResultSet(new DSIEmptyResultSet());
            }
            else
            {
                executeQuery(m_nativeQuery);
                // Cleared after the first run so later executeQuery calls send the query itself
                // rather than the limit zero metadata query.
                m_isPrepareStage = false;
            }
        }
        else
        {
            // m_context is still null here because nothing was executed, so the placeholder row
            // count is -1.
            m_results.addRowCountResult(
                    new DSISimpleRowCountResult(
                            m_context == null ? -1L :
                                    m_context.m_rowCount)
            );
        }
    }

    /**
     * Constructs a row count executor for the given native query
     * together with its parse tree. The query is not executed here.
     *
     * @param in_logger     Used to log information
     * @param in_client     Client to perform operations
     * @param in_statement  Statement that created this executor
     * @param in_nativeQuery    Original or Translated Query
     *                          after preparing
     * @param in_parseTreeRoot  ParseTree for the query
     * @param in_connection Connection that created the statement
     * @param in_requestMap     Connection settings to set
     *                              for query execution
     * @throws ErrorException
     */
    public HiveJDBCNativeQueryExecutor(
            ILogger in_logger,
            IHiveClient in_client,
            HiveJDBCStatement in_statement,
            String in_nativeQuery,
            IPTNode in_parseTreeRoot,
            HiveJDBCCommonConnection in_connection,
            boolean in_directExecuteQuery,
            ConnSettingRequestMap in_requestMap,
            boolean in_isParamPrepareStage,
            Boolean isUpsertQuery)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(in_logger, in_logger, in_client, in_nativeQuery);

        m_logger = in_logger;
        m_client = in_client;
        m_statement = in_statement;
        m_connection = in_connection;
        m_settings = m_connection.getSettings();
        m_nativeQuery = in_nativeQuery;
        m_parseTreeRoot = in_parseTreeRoot;
        m_isQueryTypeIdentified = true;
        m_isDirectExecuteQuery = in_directExecuteQuery;
        m_isPrepareStage = true;
        m_requestMap = in_requestMap;
        m_isParamPrepareStage = in_isParamPrepareStage;
        m_upsertQuery = isUpsertQuery;
        m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);

        setIsRowCountResult(m_nativeQuery);
        // The query is executed only in execute(); -1 stands in until the real count is known.
        m_results.addRowCountResult(
                new DSISimpleRowCountResult(-1L));
    }

    /**
     * Does nothing.
     */
    @Override
    public void cancelExecute()
    {
    }

    /**
     * Clears the cancel flag set for this query
     */
    @Override
    public void clearCancel()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        m_statement.clearCancel();
    }

    /**
     * Does nothing apart from logging.
     *
     * @throws ErrorException
     */
    @Override
    public void clearPushedParamData() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    /**
     * Does nothing apart from logging.
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    /**
     * Execute the query
     *
     * @param in_contexts The execution context that has information
     *                    about the parameter information
     */
    @Override
    public void execute(ExecutionContexts in_contexts, IWarningListener warningListener)
            throws    BadDefaultParamException,
            ParsingException,
            ExecutingException,
            ErrorException,
            OperationCanceledException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_contexts, warningListener);

        // Insert optimization when use native query is not set:
        // translate the INSERT query and execute it. If execution fails,
        // fall back to the original query unless that fallback is disabled.
        if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion)
                && !m_settings.m_useNativeQuery
                && m_settings.m_optimizedInsert
                && isRowCountQuery()
                && m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(INSERT_CASE)
                && null != m_parseTreeRoot)
        {
            // Let's translate
            HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();

            // The generated query goes through the upsert rewrite too, so an upsert executor never
            // sends INSERT.
            String insertRewrittenQuery = convertInsertToUpsert(driver.getQueryGenerator().generate(m_parseTreeRoot, m_settings, in_contexts));

            // Execute the translated query
            if (0 < m_parameterCount)
            {
                executeRowCountQueryHelper(insertRewrittenQuery);
            }
            else
            {
                // Non prepared statement
                try
                {
                    executeRowCountQueryHelper(insertRewrittenQuery);
                }
                catch (ErrorException e)
                {
                    e.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                            DSIDriverSingleton.getInstance().getLocale());
                    LogUtilities.logWarning(e, m_logger);
                    // Translation is not working properly, send the original Insert query
                    LogUtilities.logInfo("trying with native query", m_logger);
                    // The original error is rethrown, already loaded with its message, when
                    // fallback is disabled.
                    if (m_settings.m_disableTranslatedToOriginalQueryFallback)
                    {
                        throw e;
                    }
                    executeRowCountQueryHelper(m_nativeQuery);
                }

            }
            // Set the new row count
            m_results.getResults().clear();
            // Previous results are dropped so exactly one row count result is exposed.
            m_results.addRowCountResult(new DSISimpleRowCountResult(m_context.m_rowCount));
        }
        else if(isRowCountQuery())
        {
            // insert optimization
            String translated = null;
            if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion)
                && m_settings.m_useNativeQuery
                && m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(INSERT_CASE))
            {
                try
                {
                    // The parse tree is built lazily with limit checks taken from the parent
                    // connection, and kept for later executions.
                    if (null == m_parseTreeRoot)
                    {
                        // Set up checker
                        DefaultLimitChecker checker = new HiveJDBCLimitChecker();
                        checker.initLimitCheckValues(m_statement.getParentConnection());
                        // Get parse tree
                        m_parseTreeRoot = PTParser.parse(m_nativeQuery, checker);
                    }
                    if (null == m_parseTreeRoot)
                    {
                        throw SQLEngineExceptionFactory.invalidParseTreeException();
                    }
                    // Let's translate
                    HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
                    translated = driver.getQueryGenerator().generate(m_parseTreeRoot, m_settings, in_contexts);
                    executeRowCountQueryHelper(translated);
                }
                catch (Exception translationException)
                {
                    // Any failure in parsing, translation or execution of the translated query is
                    // logged as a warning, not thrown; the original query is then sent instead.
                    if (translationException instanceof SQLEngineException)
                    {
                        // This is the exception thrown by sql engine, so it has the formatted error
                        ErrorException errException = (ErrorException) translationException;
                        // Need to load the sqlengine exception message for ErrorException before logging it
                        errException.loadMessage(SQLEngineGenericContext.getDefaultMsgSource(),
                                m_client.getWarningListener().getLocale());
                        LogUtilities.logWarning(errException, m_logger);
                    }
                    else
                    {
                        // Any other unexpected exception other than SQLEngineException
                        ErrorException errException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(),
                                new String[] { translationException.getMessage(),
                                        ErrorException.DEFAULT_SQL_STATE,
                                        translated});
                        errException.initCause(translationException);
                        LogUtilities.logWarning(errException, m_logger);
                    }

                    // Translation is not working properly, send the original Insert query
                    if (0 < m_parameterCount)
                    {
                        executeHelperParameter(in_contexts);
                    }
                    else
                    {
                        executeRowCountQueryHelper(m_nativeQuery);
                    }
                }
            }
            else if (0 < m_parameterCount)
            {
                executeHelperParameter(in_contexts);
            }
            else
            {
                executeRowCountQueryHelper(m_nativeQuery);
            }
            // Set the new row count
            m_results.getResults().clear();
            m_results.addRowCountResult(
                    new DSISimpleRowCountResult(
                        m_context.m_rowCount));
        }
        else
        {
            if(0 < m_parameterCount)
            {
                m_context = m_client.executeStatement(
                        getQueryWithParametersPopulated(in_contexts),
                        this);
                // Check if we have issued a cancel call!
                if (m_context.m_isManualCanceled.get())
                {
                    // We have been cancelled, close existing query, clear cancel, then stop
                    m_client.closeOperation(m_context);
                    m_context.m_isManualCanceled.set(false);
                    throw new OperationCanceledException(101,
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                }

                HiveJDBCResultSet impalaResultSet = new HiveJDBCResultSet(
                        m_context,
                        m_client,
                        m_statement,
                        m_connection,
                        m_logger,
                        isRowCountQuery(),
                        m_queryTranslationFailed);
                impalaResultSet.openCursor();
                m_results.getResults().clear();
                m_results.addResultSet(impalaResultSet);
            }
            // Check if optimized mode is on (&& !Direct Execute)
            else if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery)
            {
                // The limit zero metadata operation from prepare is closed before the real query
                // runs, so its handle does not stay open on the server.
                if (m_prepareLimitZeroMetadataQueryContext != null)
                {
                    m_client.closeOperation(m_prepareLimitZeroMetadataQueryContext);
                    // Directly execute the query
                    m_context = m_client.executeStatement(m_nativeQuery, this);
                }
                else if (!m_context.m_isLimitZeroQueryParseFailed)
                {
                    // Directly execute the query
                    m_context = m_client.executeStatement(m_nativeQuery, this);
                }
                m_context.m_isLimitZeroQueryParseFailed = false;
                // Check if we have issued a cancel call!
                if (m_context.m_isManualCanceled.get())
                {
                    // We have been cancelled, close existing query, clear cancel, then stop
                    m_client.closeOperation(m_context);
                    m_context.m_isManualCanceled.set(false);
                    throw new OperationCanceledException(101,
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                }
                // pick result set cached in m_context (this will be real data)
                HiveJDBCResultSet impalaResultSet = new HiveJDBCResultSet(
                        m_context,
                        m_client,
                        m_statement,
                        m_connection,
                        m_logger,
                        isRowCountQuery(),
                        m_queryTranslationFailed);
                impalaResultSet.openCursor();
                m_results.getResults().clear();
                m_results.addResultSet(impalaResultSet);
            }
            // pick the result set cached in m_results
            else
            {
                // Reuses the result set built at prepare; it is only re-executed when its cursor
                // has already been closed, e.g. on a repeated execute.
                HiveJDBCResultSet impalaResultSet =
                        (HiveJDBCResultSet) m_results.getResults().get(0).getResult();

                // Check if we have issued a cancel call!
                if (null != m_prepareLimitZeroMetadataQueryContext && m_prepareLimitZeroMetadataQueryContext.m_isManualCanceled.get())
                {
                    // We have been cancelled, close existing query, clear cancel, then stop
                    m_client.closeOperation(m_context);
                    m_context.m_isManualCanceled.set(false);
                    throw new OperationCanceledException(101,
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                }

                if (!impalaResultSet.hasOpenCursor())
                {
                    executeQuery(m_nativeQuery);
                }
            }
        }
    }

    @Override
    public void finalizePushedParamData() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    /**
     * Getter for ParameterMetadata
     */
    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters()
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Metadata set through setParameterMetadataForPrepareStatement is used only while the
        // parameter count is still unknown.
        if (null !=    m_cachedParameterMetadata
                && m_parameterCount == -2) {
            return m_cachedParameterMetadata;
        }

        if(m_parameterCount > 0)
        {
            // The varchar metadata is built once; later calls return the same list, which
            // pushMappedParamTypes may have replaced.
            if(m_isParamPrepareStage) {

                m_paramMetadataList = new ArrayList<ParameterMetadata>();

                for(int currentParameter = 0; currentParameter < m_parameterCount; currentParameter++)
                {
                    // Parameters are numbered from 1, as in pushMappedParamTypes.
                    ParameterMetadata paramMetadata =
                            new ParameterMetadata(
                                    currentParameter + 1,
                                    ParameterType.INPUT,
                                    Types.VARCHAR);
                    m_paramMetadataList.add(paramMetadata);
                }
                m_isParamPrepareStage = false;
            }
            return m_paramMetadataList;
        }
        else
        {
            return new ArrayList<ParameterMetadata>();
        }
    }

    /**
     * Retrieve the number of parameters
     */
    @Override
    public int getNumParams() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        if(m_parameterCount >= 0)
        {
            return m_parameterCount;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Retrieve the result produced by this Executor.
     *
     * @throws ErrorException
     */
    @Override
    public ExecutionResults getResults() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // m_results is initialised at construction, so this lazy execution only runs if it has
        // been set to null.
        if(null == m_results)
        {
            m_results = new ExecutionResults();
            executeQuery(m_nativeQuery);
        }
        return m_results;
    }

    /**
     * Rebuilds the parameter metadata from the given types,
     * defaulting to varchar where no type is given.
     */
    @Override
    public void pushMappedParamTypes(
            Map<Integer, TypeMetadata> in_paramTypes)
            throws ErrorException
    {
        if(m_parameterCount > 0 ) {
            // Requires getMetadataForParameters to have run first, since m_paramMetadataList is
            // created there.
            m_paramMetadataList.clear();

            if (null == in_paramTypes) { // that is, build parameter metadata on my own with return type varchar
                for (int i = 0; i < m_parameterCount; i++) {
                    final int paramIndex = i + 1;
                    final ParameterMetadata paramMetadata = new ParameterMetadata(paramIndex, ParameterType.INPUT, Types.VARCHAR);
                    m_paramMetadataList.add(paramMetadata);
                }
            } else {
                for (int i = 0; i < m_parameterCount; i++) {
                    // The map is keyed by zero-based position while the metadata uses one-based
                    // indexes: key 0 becomes parameter 1.
                    final TypeMetadata typeMetadata = in_paramTypes.get(i);
                    final ParameterMetadata paramMetadata;
                    if (null == typeMetadata) {
                        final int paramIndex = i + 1;
                        paramMetadata = new ParameterMetadata(paramIndex, ParameterType.INPUT, Types.VARCHAR);
                    } else {
                        final int paramIndex = i + 1;
                        paramMetadata = new ParameterMetadata(
                                paramIndex,
                                ParameterType.INPUT,
                                typeMetadata,
                                0L, // size
                                null, // value
                                false, // isDefaultUsed
                                Nullable.NULLABLE);
                    }
                    m_paramMetadataList.add(paramMetadata);
                }
            }
        }
    }

    /**
     * Does nothing apart from logging; parameter values are taken
     * from the execution contexts instead.
     */
    @Override
    public void pushParamData(
            int in_paramIndex,
            ParameterInputValue in_inputParameter)
            throws BadDefaultParamException, ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_paramIndex, in_inputParameter);
    }

    /**
     * Execute the query through client.
     * This method will encapsulate the result
     * set from Client, create a hiveResultSet
     * that can be used by the driver.
     *
     * @param in_nativeQuery  Query to be executed
     * @throws ErrorException
     */
    public void executeQuery(String in_nativeQuery)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_nativeQuery);
        String setupQuery = in_nativeQuery;
        // Limit 0 optimization setup
        if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage)
        {
            setupQuery = HiveJDBCLimitZeroPreparedStatementMetadataUtils.
                    nativeLimitZeroQueryBuilder(setupQuery, m_client, m_settings);
        }

        try
        {
            // Classifies the wrapped query, but only if no classification has been made yet.
            setIsRowCountResult(setupQuery);

            if(isRowCountQuery())
            {
                executeRowCountQueryHelper(setupQuery);
            }
            else
            {
                executeNonRowCountQueryHelper(setupQuery);
            }
        }
        catch (OperationCanceledException operationCanceledException)
        {
            throw operationCanceledException;
        }
        catch (ErrorException errorException)
        {
            // Post the error as a warning
            CoreUtils.postWarning(
                    errorException,
                    m_client.getWarningListener(),
                    WarningCode.GENERAL_WARNING,
                    101,
                    HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                    m_logger,
                    m_settings.m_suppressWarningsAsDebugLog);

            // A failed limit zero query is not fatal: the original query is run and the context
            // marked so execute() will not run it again.
            if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage)
            {
                // Execute original query in case wrapped query errors
                m_context = m_client.executeStatement(in_nativeQuery, this);
                m_context.m_isLimitZeroQueryParseFailed = true;
            }
            else
            {
                throw errorException;
            }
        }

        // Check if we have issued a cancel call!
        if (m_context.m_isManualCanceled.get())
        {
            // We have been cancelled, close existing query, clear cancel, then stop
            m_client.closeOperation(m_context);
            m_context.m_isManualCanceled.set(false);
            throw new OperationCanceledException(101,
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
        }

        // Only the first constructor leaves the type unidentified; the others identify it at
        // construction.
        if(!m_isQueryTypeIdentified)
        {
            setIsRowCountResult(setupQuery);
            m_isQueryTypeIdentified = true;
        }

        // Clear old resuls
        m_results.getResults().clear();

        if(!isRowCountQuery())
        {

            HiveJDBCResultSet jdbcResultSet = null;
            // Check if optimization is on and setup query(which was execute) did not fail
            if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_context.m_isLimitZeroQueryParseFailed)
            {
                jdbcResultSet = new HiveJDBCResultSet(
                        m_prepareLimitZeroMetadataQueryContext,
                        m_client,
                        m_statement,
                        m_connection,
                        m_logger,
                        isRowCountQuery(),
                        m_queryTranslationFailed);
            }
            else
            {
                jdbcResultSet = new HiveJDBCResultSet(
                        m_context,
                        m_client,
                        m_statement,
                        m_connection,
                        m_logger,
                        isRowCountQuery(),
                        m_queryTranslationFailed);
            }
            jdbcResultSet.openCursor();
            m_results.addResultSet(jdbcResultSet);
        }
        else
        {
            m_results.addRowCountResult(
                new DSISimpleRowCountResult(m_context.m_rowCount));
        }
    }

    /**
     * Set parameter metadata for Prepared statement execution
     *
     * @param metadata Parameter Metadata
     */
    public void setParameterMetadataForPrepareStatement(
            ArrayList<ParameterMetadata> metadata){
        m_cachedParameterMetadata = metadata;
    }

    @Override
    public HiveExecutionContext getExeContext() {
        if (null != m_context) {
            if (null != m_context.m_executeResponse) {
                return m_context;
            }
        }
        return null;
    }

    @Override
    public HiveJDBCStatement getStatement() {
        return m_statement;
    }

    @Override
    public void setExeContext(HiveExecutionContext in_context) {
        this.m_context = in_context;
    }

    @Override
    public int getQueryTimeout() throws Exception {
        // The query timeout property holds seconds; it is returned in milliseconds, e.g. 30
        // gives 30000.
        return m_statement.getProperty(IStatement.PROP_QUERY_TIMEOUT).getInt() * 1000;
    }

    public String getYarnATSGuid() {
        if (null != m_context) {

            // Throws if the context exists but has no execute response yet.
            TOperationHandle operHandle = m_context.m_executeResponse.getOperationHandle();

            // The operation GUID is turned into URL-safe Base64 without padding: '+' becomes '-',
            // '/' becomes '_', and '=' is removed.
            return new String(Base64.encodeBase64(operHandle.getOperationId().getGuid())).replace("=", "").replace("+", "-").replace("/", "_");
        }
        return null;
    }

    /**
     * Returns whether the query returns a row count
     * rather than a result set.
     */
    public boolean isRowCountQuery()
    {
        return m_isRowCountQuery;
    }

    // Helper functions
    /**
     * Executes a Non rowCount Query.
     *
     * @param preparedStatementQuery Query to be executed
     * @throws ErrorException
     */
    private void executeNonRowCountQueryHelper(
            String preparedStatementQuery
    ) throws ErrorException
    {
        if (m_settings.m_hiveAsyncQueryTest) {
            m_statement.setAsyncExecution(true);
        }
        if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(preparedStatementQuery)) {
            String catalog = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(preparedStatementQuery);
            // This is a set catalog operation
            synchronized (m_client) {
                m_context = m_client.executeStatement(preparedStatementQuery, this);
                if (m_settings.m_trackCatalogFromQueries && null != catalog) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = catalog;
                    }
                }
            }
        } else {
            m_context = m_client.executeStatement(preparedStatementQuery, this);
        }
        // Every non-row-count execution replaces the tracked context while limit zero is on, not
        // only the metadata query.
        if (m_settings.m_preparedStmtGetMetadataLimitZero)
        {
            // If optimization is on, we keep track of the query.
            m_prepareLimitZeroMetadataQueryContext = m_context;
        }
    }

    /**
     * Executes a RowCount Query
     *
     * @param preparedStatementQuery Query to be executed
     * @throws ErrorException
     */
    private void executeRowCountQueryHelper(String preparedStatementQuery)
            throws ErrorException
    {
        // Applied here so every row count path, including fallbacks, sends UPSERT when the
        // executor is for an upsert.
        preparedStatementQuery = convertInsertToUpsert(preparedStatementQuery);
        // Change catalog/schema
        if(HiveJDBCQueryAnalyserUtils
                .isUseCatalogStatement(preparedStatementQuery))
        {
            String catalog =  HiveJDBCQueryAnalyserUtils
                    .analyzeUseCatalogStatement(preparedStatementQuery);
            // This is a set catalog operation
            synchronized (m_client) {
                m_context = m_client.executeStatement(preparedStatementQuery, this);
                if (m_settings.m_trackCatalogFromQueries && null != catalog) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = catalog;
                    }
                }
            }
        }
        else if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(preparedStatementQuery)) {
            String catalog = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(preparedStatementQuery);
            // This is a set catalog operation
            synchronized (m_client) {
                m_context = m_client.executeStatement(preparedStatementQuery, this);
                if (m_settings.m_trackCatalogFromQueries && null != catalog) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = catalog;
                    }
                }
            }
        }
        else
        {
            if (HiveJDBCQueryAnalyserUtils.isUseStatement(preparedStatementQuery))
            {
                String schema = HiveJDBCQueryAnalyserUtils
                        .analyzeUseStatement(preparedStatementQuery);
                // This is a set schema operation
                synchronized (m_client) {
                    m_context = m_client.executeStatement(preparedStatementQuery, this);
                    // A USE whose schema cannot be extracted still runs, but leaves the tracked
                    // schema unchanged.
                    if (null != schema) {
                        synchronized (m_settings) {
                            m_settings.m_Schema = schema;
                        }
                    }
                }
            }
            else
            {
                m_context = m_client.executeStatement(preparedStatementQuery, this);
            }
        }

        // Row count operations are closed at once; the row count stays available in m_context
        // afterwards.
        m_client.closeOperation(m_context);
    }

    private void executeHelperParameter(ExecutionContexts contexts) throws ErrorException {

        m_nativeQuery = convertInsertToUpsert(m_nativeQuery);
        // Special case for batch update
        if(m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(UPDATE_CASE))
        {
            // Batch UPDATE is sent as one statement per parameter set; the row count kept
            // afterwards is that of the last one.
            List<String> queries =
                    getUpdateQueriesWithParametersPopulated(contexts);

            Iterator<String> updateQueries = queries.iterator();
            while(updateQueries.hasNext())
            {
                String query = updateQueries.next();
                executeRowCountQueryHelper(query);
            }

        }
        // Special case for insert
        else if (m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(INSERT_CASE)
                || m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(UPSERT_CASE))
        {
            executeRowCountQueryHelper(
                    getInsertQueryWithParametersPopulated(
                            contexts));
        }

        // Regular case
        else
        {
            executeRowCountQueryHelper(getQueryWithParametersPopulated(contexts));
        }

    }

    /**
     * Helper used to create an insert query
     * from parameterized insert queries.
     *
     * @return May return a query with parameter values populated in place
     *              of markers
     */
    private String getInsertQueryWithParametersPopulated(ExecutionContexts in_contexts)
            throws ErrorException
    {
        return CoreUtils.buildInsertQueryWithParameters(m_nativeQuery, in_contexts.contextIterator());
    }

    /**
     * Helper used to create update queries
     * from parameterized update queries, one per set of parameters.
     *
     * @return May return queries with parameter values populated in place
     *              of markers
     * @throws ErrorException
     */
    private List<String> getUpdateQueriesWithParametersPopulated(ExecutionContexts in_contexts)
            throws ErrorException
    {
        return CoreUtils.buildUpdateQueryWithParameters(m_nativeQuery, in_contexts.contextIterator());
    }

    /**
     * Helper used to create a query
     * from parameterized queries.
     *
     * @return May return a query with parameter values populated in place
     *              of markers
     */
    private String getQueryWithParametersPopulated(ExecutionContexts in_contexts)
            throws ErrorException
    {
        Iterator internalIterator = in_contexts.contextIterator();
        String query = CoreUtils.buildQueryWithParameters(m_nativeQuery, internalIterator);
        // Leftover contexts mean a batch was bound, which this single statement path cannot send.
        if (internalIterator.hasNext()) {
            // Only a single set of parameters is supported here
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_BATCH_ERR.name());
        }

        return query;
    }

    /**
     * This is a helper method used to determine if the query
     * returns a RowOutput or a normalResultSet. This is determined
     * depending on the query type.
     */
    private void setIsRowCountResult(String preparedStatementQuery)
    {
        LogUtilities.logFunctionEntrance(m_logger, preparedStatementQuery);

        // If we have already set SetIsRowCountResult once, we do not have to do it again!
        if (m_rowCountIsSet) {
            return;
        }

        m_rowCountIsSet = true;

        // The row count decision is made only once per executor; later calls return at once, so
        // re-preparing with a different query text keeps the first classification.
        String nativeQueryUCase = ParseQueryUtils.parseCommentsOnSingleQuery(preparedStatementQuery.trim()).toUpperCase(Locale.ENGLISH).trim();
        int startIdx = 0;

        // CTE queries have the word "WITH" at the start
        if (nativeQueryUCase.startsWith(WITH_CASE))
        {
            // With the CTE setting on, every WITH query returns a result set, even "WITH ...
            // INSERT"; otherwise the WITH clause is removed and the remaining statement is
            // classified.
            if (m_settings.m_cteQueryResultSet) { // should have a result set
                m_isRowCountQuery = false;
                return;
            }

            // Remove the WITH expression from the query
            nativeQueryUCase = HiveJDBCQueryAnalyserUtils.removeWithExpression(nativeQueryUCase);
        }

        // Skip through any spaces or opening parenthesis.
        for (int i = 0; i < nativeQueryUCase.length(); ++i)
        {
            char c = nativeQueryUCase.charAt(i);
            if ('(' == c || Character.isWhitespace(c))
            {
                ++startIdx;
            }
            else
            {
                break;
            }
        }
        // Configured non-row-count prefixes are checked before the DDL/DML list, so a prefix here
        // wins even over keywords like INSERT or CREATE.
        for (String nonRowCountPrefix : m_settings.m_nonRowcountQueryPrefixes)
        {
            if (nativeQueryUCase.startsWith(nonRowCountPrefix))
            {
                m_isRowCountQuery = false;
                return;
            }
        }

        if (nativeQueryUCase.startsWith(DROP_CASE) ||
                nativeQueryUCase.startsWith(ALTER_CASE) ||
                nativeQueryUCase.startsWith(CREATE_CASE) ||
                nativeQueryUCase.startsWith(USE_CASE) ||
                nativeQueryUCase.startsWith(TRUNCATE_CASE) ||
                nativeQueryUCase.startsWith(ABORT_CASE) ||
                nativeQueryUCase.startsWith(GRANT_CASE) ||

                nativeQueryUCase.startsWith(LOAD_DATA_CASE) ||
                nativeQueryUCase.startsWith(INSERT_CASE) ||
                nativeQueryUCase.startsWith(UPDATE_CASE) ||
                nativeQueryUCase.startsWith(DELETE_CASE) ||
                nativeQueryUCase.startsWith(MERGE_CASE) ||
                nativeQueryUCase.startsWith(UPSERT_CASE) ||

                nativeQueryUCase.startsWith(CACHE_CASE) ||
                nativeQueryUCase.startsWith(CLEAR_CACHE_CASE) ||
                nativeQueryUCase.startsWith(COPY_INTO_CASE)
        ) {
            m_isRowCountQuery = true;
            return;
        }

        // The pattern is applied to the original query, not the comment-stripped upper-case copy,
        // and must match the whole text: "set foo" matches, "set foo=1" does not, because no '='
        // may follow "set".
        Matcher m = SET_DESCR_VALUE.matcher(preparedStatementQuery);
        if (nativeQueryUCase.isEmpty() ||
                nativeQueryUCase.startsWith(SELECT_CASE, startIdx) ||
                nativeQueryUCase.startsWith(DESCRIBE_CASE) ||
                nativeQueryUCase.startsWith(EXPLAIN_CASE) ||
                nativeQueryUCase.startsWith(SHOW_CASE, startIdx) ||
                nativeQueryUCase.startsWith(VALUES_UCASE) ||
                nativeQueryUCase.equals(SET_CASE) ||
                nativeQueryUCase.equals(SET_V_CASE) ||
                (m_settings.m_setKeyValueQueryResultSet && nativeQueryUCase.startsWith(SET_CASE)) ||
                nativeQueryUCase.startsWith(DESC_CASE) ||
                nativeQueryUCase.startsWith(COMPUTE_CASE) ||
                nativeQueryUCase.startsWith(FROM_CASE) ||
                m.matches()) {

            m_isRowCountQuery = false;
            return;
        }

        // Statements matched by no prefix are classified by which JDBC execute method was called,
        // and only then by the unrecognized-statement setting.
        if(HiveJDBCStatement.ExecuteMethodType.EXECUTE_UPDATE == m_statement.getExecuteType()) {
            m_isRowCountQuery = true;
        }
        else if(HiveJDBCStatement.ExecuteMethodType.EXECUTE_QUERY == m_statement.getExecuteType()) {
            // handle ExecuteQuery
            m_isRowCountQuery = false;
        }
        else {
            if (m_settings.m_unrecognizedStmtReturnsQueryResult) {
                m_isRowCountQuery = false;
            } else {
                m_isRowCountQuery = true;
            }
        }
    }

    private String convertInsertToUpsert(String nativeQuery) {
        // A query already converted is left as it is, so that converting it again, as the row
        // count paths do, cannot turn a later "insert" of a name or value into "upsert".
        if(m_upsertQuery && !ParseQueryUtils.parseCommentsOnSingleQuery(nativeQuery.trim())
                .trim().toUpperCase(Locale.ENGLISH).startsWith(UPSERT_CASE))
        {
            // Only the first "insert", in any case, is replaced, even if it sits inside an
            // identifier or string before the keyword.
            nativeQuery = nativeQuery.replaceFirst("(?i)INSERT", UPSERT_CASE);
        }
        return nativeQuery;
    }

}
