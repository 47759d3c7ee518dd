package com.wellerix.impala.dsi.core.interfaces;

import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * The DSI statement.
 */
public interface IStatement
{
    /**
     * Statement property ids (Variant values): maximum rows (long, 0 = no limit), query timeout
     * (int seconds, 0 = none), fetch size (int rows) and the JDBC execute method of the next
     * execution (int, one of the EXECUTE_METHOD_ values).
     */
    int PROP_MAX_ROWS = 2;

    int PROP_QUERY_TIMEOUT = 3;

    int PROP_FETCH_SIZE = 4;

    int PROP_EXECUTE_METHOD = 5;

    /**
     * The JDBC method picks the value: executeQuery gives QUERY, executeUpdate gives UPDATE, and
     * execute gives ANY.
     */
    int EXECUTE_METHOD_ANY = 0;

    int EXECUTE_METHOD_QUERY = 1;

    int EXECUTE_METHOD_UPDATE = 2;

    /**
     * Makes the executor of a query; directExecute is true for Statement.execute*(sql), false
     * for a prepared statement.
     */
    IQueryExecutor prepare(String sql, boolean directExecute) throws ErrorException;

    /**
     * Makes a catalog metadata result; the restrictions are the arguments of the
     * DatabaseMetaData method in their order (String, or String[] for table types).
     */
    IResultSet makeMetadataResult(MetadataSourceID id, List<Object> restrictions) throws ErrorException;

    IConnection getParentConnection();

    ILogger getLog();

    Variant getProperty(int key);

    void setProperty(int key, Variant value) throws ErrorException;

    /**
     * Cancels the running execution of the statement, if any; may be called from another thread.
     */
    void cancel();

    void close();
}
