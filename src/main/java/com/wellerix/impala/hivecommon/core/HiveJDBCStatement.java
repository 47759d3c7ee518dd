/*
 * Serves one JDBC statement on a connection. prepare builds a native query executor over the
 * connection's current client. makeMetadataResult maps each supported DSI metadata source to a
 * HiveServer2 catalog call and wraps the returned operation in an opened result set. Statement
 * properties live in a map seeded with defaults, the fetch size coming from the connection's
 * rows-per-block setting. Cancellation is a volatile flag that cancel sets and prepare clears, so
 * a cancel made before prepare does not reach the next query.
 */
package com.wellerix.impala.hivecommon.core;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.dsi.dataengine.impl.DSIEmptyResultSet;
import com.wellerix.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.impala.hivecommon.api.HiveExecutionContext;
import com.wellerix.impala.hivecommon.api.IHiveClient;
import com.wellerix.impala.hivecommon.dataengine.HiveJDBCNativeQueryExecutor;
import com.wellerix.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DSI statement: makes the query executors and the catalog metadata results of one JDBC
 * statement.
 */
public class HiveJDBCStatement implements IStatement
{
    /**
     * The JDBC method running the statement, which classifies statements no prefix identifies.
     */
    public enum ExecuteMethodType
    {
        EXECUTE,
        EXECUTE_QUERY,
        EXECUTE_UPDATE
    }

    private HiveJDBCCommonConnection m_connection;

    private Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    /**
     * Volatile so that a cancel set from another thread is seen by the thread that polls
     * isCanceled.
     */
    private volatile boolean m_isCanceled;

    /**
     * Only stored here and read back through isAsyncExecution.
     */
    private boolean m_isAsyncExecution;

    public HiveJDBCStatement(HiveJDBCCommonConnection connection)
    {
        m_connection = connection;
        m_properties.put(PROP_MAX_ROWS, new Variant(Variant.TYPE_LONG, 0L));
        m_properties.put(PROP_QUERY_TIMEOUT, new Variant(Variant.TYPE_INT, 0));
        // The default is copied from the settings once, at construction; later changes to the
        // settings do not change this statement's fetch size.
        m_properties.put(PROP_FETCH_SIZE, new Variant(Variant.TYPE_INT, connection.getSettings().m_rowsFetchedPerBlock));
        // EXECUTE_METHOD_ANY is not one of the cases in getExecuteType, so a statement whose
        // method was never set reports EXECUTE.
        m_properties.put(PROP_EXECUTE_METHOD, new Variant(Variant.TYPE_INT, EXECUTE_METHOD_ANY));
    }

    @Override
    public IQueryExecutor prepare(String sql, boolean directExecute) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), sql, directExecute);
        // Clearing first keeps a cancel of an earlier query from stopping the one about to be
        // prepared.
        clearCancel();
        return new HiveJDBCNativeQueryExecutor(
            getLog(), m_connection.getClient(), this, sql, m_connection, directExecute, null, false, false);
    }

    /**
     * Runs the HiveServer2 catalog call for the metadata source; the server answers in the JDBC
     * column layout. Sources the server has no call for give an empty result.
     */
    @Override
    public IResultSet makeMetadataResult(MetadataSourceID id, List<Object> restrictions) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), id, restrictions);
        IHiveClient<?> client = m_connection.getClient();
        // Four slots cover the longest call, getColumns; restrictions that are missing or not
        // strings stay null, so restrictions ["cat", "db"] give {"cat", "db", null, null}.
        String[] args = new String[4];
        for (int i = 0; i < args.length && i < restrictions.size(); ++i)
        {
            args[i] = (restrictions.get(i) instanceof String) ? (String) restrictions.get(i) : null;
        }
        HiveExecutionContext context;
        switch (id)
        {
            case CATALOGS:
                context = client.getCatalogs();
                break;
            case SCHEMAS:
                context = client.getSchemas(args[0], args[1]);
                break;
            case TABLES:
                // For tables the fourth restriction is the array of table types rather than a
                // name; anything other than a String array becomes null.
                Object types = (3 < restrictions.size()) ? restrictions.get(3) : null;
                context = client.getTables(
                    args[0], args[1], args[2], (types instanceof String[]) ? Arrays.asList((String[]) types) : null);
                break;
            case TABLE_TYPES:
                context = client.getTableTypes();
                break;
            case COLUMNS:
                context = client.getColumns(args[0], args[1], args[2], args[3]);
                break;
            case FUNCTIONS:
                context = client.getFunctions(args[0], args[1], args[2]);
                break;
            case TYPE_INFO:
                context = client.getTypeInfo();
                break;
            default:
                // Sources with no HiveServer2 call get an empty result and no server round trip.
                return new DSIEmptyResultSet();
        }
        HiveJDBCResultSet resultSet =
            new HiveJDBCResultSet(context, client, this, m_connection, getLog(), false, false);
        // openCursor has to come before addEmptyColumn, because it creates the column list that
        // addEmptyColumn appends to.
        resultSet.openCursor();
        if (MetadataSourceID.COLUMNS == id)
        {
            // The last JDBC column, which HiveServer2 does not have: whether the column is generated is not known.
            resultSet.addEmptyColumn("IS_GENERATEDCOLUMN");
        }
        return resultSet;
    }

    /**
     * Marks the statement canceled; the client cancels the running operation when it sees it.
     */
    @Override
    public void cancel()
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Only the flag is set here; nothing is sent to the server from this method.
        m_isCanceled = true;
    }

    public void clearCancel()
    {
        m_isCanceled = false;
    }

    public boolean isCanceled()
    {
        return m_isCanceled;
    }

    public void setAsyncExecution(boolean isAsync)
    {
        m_isAsyncExecution = isAsync;
    }

    public boolean isAsyncExecution()
    {
        return m_isAsyncExecution;
    }

    public ExecuteMethodType getExecuteType()
    {
        // EXECUTE_METHOD_ANY and any value other than the two cases fall to EXECUTE.
        switch (getProperty(PROP_EXECUTE_METHOD).getInt())
        {
            case EXECUTE_METHOD_QUERY:
                return ExecuteMethodType.EXECUTE_QUERY;
            case EXECUTE_METHOD_UPDATE:
                return ExecuteMethodType.EXECUTE_UPDATE;
            default:
                return ExecuteMethodType.EXECUTE;
        }
    }

    @Override
    public IConnection getParentConnection()
    {
        return m_connection;
    }

    @Override
    public ILogger getLog()
    {
        return m_connection.getConnectionLog();
    }

    @Override
    public Variant getProperty(int key)
    {
        // Keys never set give null.
        return m_properties.get(key);
    }

    @Override
    public void setProperty(int key, Variant value) throws ErrorException
    {
        // Any key is accepted without a check and replaces the constructor's default.
        m_properties.put(key, value);
    }

    @Override
    public void close()
    {
        // Only logs; no client or server resource is released here.
        LogUtilities.logFunctionEntrance(getLog());
    }
}
